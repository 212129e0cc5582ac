/*
 * Maps each GET path under /dicom to one call on the shared DicomService singleton, after init has
 * loaded the native library. For /jpeg, the request's display parameters are first bound into a
 * DicomImage. Answers for /data and /info are written here as JSON, while the other routes write
 * their own responses, and any other path, including none, gets 404.
 */
package com.lorvivan.dicom.servlet;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvivan.dicom.dto.DicomImage;
import com.lorvivan.dicom.service.DicomService;
import com.lorvivan.dicom.utils.GsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * dicom服务入口, 每个路径对应DicomService的一个方法, 文件路径由参数filePath给出
 */
@WebServlet("/dicom/*")
public class DicomServlet extends HttpServlet {

	// 图像显示参数
	private static final String[] IMAGE_PARAMS = { "filePath", "region", "columns", "rows", "annotation", "imageQuality",
			"windowCenter", "windowWidth", "inverse" };

	/**
	 * 加载系统属性dicom.dllPath指定的dicom动态链接库
	 */
	@Override
	public void init() {
		// The property may be absent, in which case null is passed on; init runs once before any
		// request is served.
		DicomService.INSTANCE.initDll(System.getProperty("dicom.dllPath"));
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException {
		// String.valueOf turns a missing path info into "null", which lands in the 404 branch
		// instead of throwing.
		switch (String.valueOf(req.getPathInfo())) {
		case "/jpeg":
			Map<String, String> params = new HashMap<String, String>();
			for (String name : IMAGE_PARAMS) {
				params.put(name, req.getParameter(name));
			}
			// The map goes through JSON so that Gson converts the strings: "8" becomes Integer 8
			// and "true" becomes Boolean true, absent parameters are dropped as nulls, and a
			// non-numeric value for a number field makes parsing fail.
			DicomService.INSTANCE.getJpeg(GsonUtil.fromJson(new Gson().toJson(params), new TypeToken<DicomImage>() {}), req, response);
			break;
		case "/data4String":
			DicomService.INSTANCE.getData4String(req, response);
			break;
		case "/data4Object":
			DicomService.INSTANCE.getData4Object(req, response);
			break;
		case "/data":
			writeJson(response, DicomService.INSTANCE.getData(req, response));
			break;
		case "/info":
			writeJson(response, new Gson().toJson(DicomService.INSTANCE.getInfo(req, response)));
			break;
		default:
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void writeJson(HttpServletResponse response, String json) throws IOException {
		// The content type must be set before getWriter for the utf-8 charset to apply to the
		// writer.
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().write(json);
	}
}
