/*
 * Drives DicomServlet end to end through Spring mock requests and responses, with the real
 * DicomService calling the native test library. Once per class, init runs the servlet's own init
 * and then swaps the service's library field for a proxy that forwards every call and tracks
 * buffers. A call returning 1 adds the pointer in its second-last argument, and FreeBuf removes
 * the one it is given. Each test then checks one route's answer for the sample files, for bad
 * paths, or for buffer release.
 */
package com.lorvivan.dicom.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvivan.dicom.service.DicomService;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * 通过DicomServlet, 真实的DicomService和stubs/下的替身库测试每个方法
 * grey8.dcm: 3x2, 8位灰度, 窗128/256; grey16.dcm: 2x2, 16位灰度, 无窗; rgb.dcm: 2x1, 8位RGB
 */
public class DicomServletTest {

	/**
	 * Shared by all tests, so its init must run once before any of them.
	 */
	private static final DicomServlet SERVLET = new DicomServlet();

	/**
	 * pom.xml exists but is not a DICOM file; it and the test resources are resolved against the
	 * working directory, so the tests must run from the project root.
	 */
	private static final String NOT_DICOM = new File("pom.xml").getAbsolutePath();

	// 替身库交出而尚未经FreeBuf释放的缓冲区
	private static final Set<Pointer> BUFFERS = new HashSet<Pointer>();

	@BeforeClass
	public static void init() throws Exception {
		SERVLET.init(new MockServletConfig());
		// The field is private, so reflection opens it and replaces it only after init has loaded
		// the real library.
		Field dll = DicomService.class.getDeclaredField("DLLINSTANCE");
		dll.setAccessible(true);
		Object library = dll.get(DicomService.INSTANCE);
		dll.set(DicomService.INSTANCE, Proxy.newProxyInstance(library.getClass().getClassLoader(),
				new Class<?>[] { DicomService.ReadJpgLibrary.class }, (proxy, method, args) -> {
					if (method.getName().equals("FreeBuf")) {
						BUFFERS.remove(((PointerByReference) args[0]).getValue());
					}
					Object result = method.invoke(library, args);
					// Comparing with Integer.valueOf(1).equals tolerates null or non-Integer
					// results, such as those of void methods, without throwing.
					if (Integer.valueOf(1).equals(result)) {
						BUFFERS.add(((PointerByReference) args[args.length - 2]).getValue());
					}
					return result;
				}));
	}

	private static MockHttpServletResponse get(String path, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/dicom" + path);
		// The mock does not derive the servlet path and path info from the URI, so both are set by
		// hand for the servlet's switch.
		req.setServletPath("/dicom");
		req.setPathInfo(path);
		// Parameters come as name/value pairs, and an odd count would run past the end of the
		// array.
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service dispatches GET to doGet as a container would.
		SERVLET.service(req, response);
		return response;
	}

	private static String file(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	private static JsonObject json(String path, String name) throws Exception {
		return JsonParser.parseString(get(path, "filePath", file(name)).getContentAsString()).getAsJsonObject();
	}

	/**
	 * Also asserts the gzip header, so an uncompressed response fails here rather than at
	 * decoding.
	 */
	private static String gunzip(MockHttpServletResponse response) throws Exception {
		assertEquals("gzip", response.getHeader("Content-Encoding"));
		return new String(new GZIPInputStream(new ByteArrayInputStream(response.getContentAsByteArray())).readAllBytes(), "utf-8");
	}

	private static BufferedImage jpeg(String... params) throws Exception {
		MockHttpServletResponse response = get("/jpeg", params);
		assertEquals("image/jpeg", response.getContentType());
		return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	@Test
	public void infoGivesTheFilesOwnValues() throws Exception {
		JsonObject grey8 = json("/info", "grey8.dcm");
		assertEquals(file("grey8.dcm"), grey8.get("filePath").getAsString());
		assertEquals(3, grey8.get("columns").getAsInt());
		assertEquals(2, grey8.get("rows").getAsInt());
		assertEquals(128, grey8.get("windowCenter").getAsDouble(), 0);
		assertEquals(256, grey8.get("windowWidth").getAsDouble(), 0);
		assertEquals(1, grey8.get("pixelBytes").getAsInt());
		assertNull(json("/info", "grey16.dcm").get("windowCenter"));
	}

	@Test
	public void dataGivesThePixelsOfEachPixelType() throws Exception {
		// 8-bit grey samples come back signed: 150, 200 and 250 appear as -106, -56 and -6 (the
		// value minus 256).
		assertEquals("[0,50,100,-106,-56,-6]", json("/data", "grey8.dcm").get("pixelData").toString());
		assertEquals(2, json("/data", "grey16.dcm").get("pixelBytes").getAsInt());
		assertEquals("[0,1000,2000,4000]", json("/data", "grey16.dcm").get("pixelData").toString());
		assertEquals(3, json("/data", "rgb.dcm").get("pixelBytes").getAsInt());
		assertEquals("[200,10,30,0,255,128]", json("/data", "rgb.dcm").get("pixelData").toString());
	}

	@Test
	public void data4StringGivesGetDataGzipped() throws Exception {
		String data = get("/data", "filePath", file("grey16.dcm")).getContentAsString();
		MockHttpServletResponse response = get("/data4String", "filePath", file("grey16.dcm"));
		assertEquals("application/json;charset=utf-8", response.getContentType());
		assertEquals(data, gunzip(response));
	}

	@Test
	public void data4ObjectGivesUnsignedRgbSamples() throws Exception {
		JsonObject rgb = JsonParser.parseString(gunzip(get("/data4Object", "filePath", file("rgb.dcm")))).getAsJsonObject();
		// data4Object does not echo the request path, leaving filePath empty.
		assertEquals("", rgb.get("filePath").getAsString());
		assertEquals(json("/data", "rgb.dcm").get("pixelData"), rgb.get("pixelData"));
		JsonObject grey16 = JsonParser.parseString(gunzip(get("/data4Object", "filePath", file("grey16.dcm")))).getAsJsonObject();
		assertEquals("[0,1000,2000,4000]", grey16.get("pixelData").toString());
	}

	@Test
	public void jpegHasTheRequestedSizeAndRegion() throws Exception {
		BufferedImage image = jpeg("filePath", file("grey8.dcm"));
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		image = jpeg("filePath", file("rgb.dcm"), "columns", "8", "rows", "6", "imageQuality", "50");
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		// With only columns given, the 3x2 image keeps its aspect: 8 * 2 / 3 = 5.33, giving a
		// height of 5.
		assertEquals(5, jpeg("filePath", file("grey8.dcm"), "columns", "8").getHeight());
		// 左半区域(0, 2000)放大一倍, 右上角仍为0
		image = jpeg("filePath", file("grey16.dcm"), "region", "0,0,0.5,1", "columns", "2", "windowCenter", "500", "windowWidth", "10");
		// The region is the 1x2 left column, and scaling its width to 2 doubles it, so its height
		// of 2 becomes 4.
		assertEquals(2, image.getWidth());
		assertEquals(4, image.getHeight());
		assertTrue(image.getRaster().getSample(1, 0, 0) < 30);
	}

	@Test
	public void jpegAppliesWindowAndInverse() throws Exception {
		BufferedImage image = jpeg("filePath", file("grey16.dcm"), "windowCenter", "500", "windowWidth", "10");
		// Window 500/10 covers about 495 to 505, so sample 0 clips to black and 1000 clips to
		// white; inverse swaps the two.
		assertTrue(image.getRaster().getSample(0, 0, 0) < 30 && image.getRaster().getSample(1, 0, 0) > 225);
		image = jpeg("filePath", file("grey16.dcm"), "windowCenter", "500", "windowWidth", "10", "inverse", "true");
		assertTrue(image.getRaster().getSample(0, 0, 0) > 225 && image.getRaster().getSample(1, 0, 0) < 30);
	}

	@Test
	public void blankOrNonDicomFileGivesEmptyAnswers() throws Exception {
		MockHttpServletResponse response = get("/data4String", "filePath", " ");
		// A blank path gets an empty text/plain answer with no gzip encoding, unlike the non-DICOM
		// file below, whose empty body is still gzipped.
		assertTrue(response.getContentType().startsWith("text/plain"));
		assertEquals("", response.getContentAsString());
		assertEquals("", get("/data", "filePath", " ").getContentAsString());
		assertEquals("", gunzip(get("/data4String", "filePath", NOT_DICOM)));
		assertEquals("", get("/data", "filePath", NOT_DICOM).getContentAsString());
		// A missing file leaves every wrapper field null, so only the primitive pixelBytes 0 is
		// serialized.
		assertEquals("{\"pixelBytes\":0}", get("/info", "filePath", file("missing.dcm")).getContentAsString());
		assertArrayEquals(new byte[0], get("/jpeg", "filePath", file("missing.dcm")).getContentAsByteArray());
	}

	@Test
	public void fileOutsideTheDataPathIsNotRead() throws Exception {
		File copy = File.createTempFile("outside", ".dcm");
		copy.deleteOnExit();
		Files.copy(new File(file("grey8.dcm")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Relative to the working directory, so the path climbs out with .. segments when the temp
		// directory lies elsewhere; every route must refuse it.
		String outside = new File("").getAbsoluteFile().toPath().relativize(copy.toPath()).toString();
		assertEquals("{\"pixelBytes\":0}", get("/info", "filePath", outside).getContentAsString());
		assertEquals("", get("/data", "filePath", outside).getContentAsString());
		assertEquals("", get("/data4String", "filePath", outside).getContentAsString());
		assertEquals("", get("/data4Object", "filePath", outside).getContentAsString());
		assertArrayEquals(new byte[0], get("/jpeg", "filePath", outside).getContentAsByteArray());
	}

	@Test
	public void everyJobReleasesTheLibrarysBuffers() throws Exception {
		// The set is static and filled by every earlier test, so it is emptied first, and each
		// route must leave it empty again.
		BUFFERS.clear();
		for (String path : new String[] { "/jpeg", "/data4String", "/data4Object", "/data", "/info" }) {
			get(path, "filePath", file("rgb.dcm"));
			assertEquals(path, 0, BUFFERS.size());
		}
	}

	@Test
	public void otherPathIsNotFound() throws Exception {
		// No filePath is needed, because the default branch answers 404 before any service call.
		assertEquals(404, get("/other").getStatus());
	}
}
