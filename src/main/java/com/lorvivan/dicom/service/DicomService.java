/*
 * Serves DICOM images over HTTP through a native library that JNA loads, and returns either a
 * rendered JPEG or the image attributes and pixel values as JSON. initDll must run first; until
 * then DLLINSTANCE is null and every request method returns without calling native code. Each
 * request resolves its file path inside the dicom.dataPath directory, then calls the native
 * functions while holding a lock on the single enum instance. Each native call fills a buffer
 * pointer and a length, the code copies the bytes into Java arrays, and FreeBuf releases the
 * buffer. Pixel conversion follows the pixelBytes value parsed from the attribute JSON: 1 means
 * signed bytes, 2 means 16-bit shorts and 3 means unsigned bytes.
 */
package com.lorvivan.dicom.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.lorvivan.dicom.dto.DicomImage;
import com.lorvivan.dicom.utils.GZipUtils;
import com.lorvivan.dicom.utils.GsonUtil;

import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * The single INSTANCE holds the one loaded library, and the synchronized(this) blocks below lock
 * on it, so native calls from all requests run one at a time.
 */
public enum DicomService {
	INSTANCE;

	// dicom dll动态链接库接口
	public interface ReadJpgLibrary extends Library {
		// 获取图像
		public int CreateImage(String dcmFilePath, String param, PointerType buf, PointerType longPoint);
		
		// 获取图像信息
		public int GetImageParam(String dcmFilePath, PointerType buf, PointerType longPoint);
		
		// 获取像素数据
		public int GetPixelData(String dcmFilePath, PointerType buf, PointerType longPoint);

		// 释放内存
		public void FreeBuf(PointerType buf);
	}	

	// 实例化dicom dll动态链接库接口
	ReadJpgLibrary DLLINSTANCE = null;

	/**
	 * 初始化读取dicom图像的DLL库
	 * @param dllPath dll的物理路径
	 */
	public void initDll(String dllPath) {
		// JNA binds each ReadJpgLibrary method to the exported function of the same name, and the
		// request methods check this field for null before each use.
		DLLINSTANCE = Native.loadLibrary(dllPath, ReadJpgLibrary.class);
	}

	/**
	 * 将文件路径限定在系统属性dicom.dataPath指定的目录(默认为当前目录)内, 相对路径相对于该目录
	 * @param filePath 文件路径
	 * @return 目录内的绝对路径, 目录外的路径返回空串
	 */
	private String inDataPath(String filePath) {
		// A null or blank path comes back unchanged, so null stays null and callers' isNotBlank
		// checks reject it.
		if (StringUtils.isBlank(filePath)) {
			return filePath;
		}
		// With the property unset, Paths.get("") becomes the absolute current working directory.
		Path dataPath = Paths.get(System.getProperty("dicom.dataPath", "")).toAbsolutePath().normalize();
		// resolve returns an absolute filePath unchanged, so the startsWith check below is what
		// confines it; for example, dataPath /data with "a/../../etc/x" normalizes to /etc/x and
		// is rejected.
		Path path = dataPath.resolve(filePath).normalize();
		// Path.startsWith compares whole name elements, so /data2/x does not count as inside
		// /data; the empty string marks a rejected path, and callers treat it as missing.
		return path.startsWith(dataPath) ? path.toString() : "";
	}

	/**
	 * 读取dicom文件, 输出JPEG流
	 * 
	 * @param image 图片信息
	 * @param req 请求参数
	 * @param response 输出的图片流
	 */
	public void getJpeg(DicomImage image, HttpServletRequest req, HttpServletResponse response) {
		// The content type is set before the early returns, so those replies are an empty body
		// labelled image/jpeg.
		response.setContentType("image/jpeg");
		try {
			if (DLLINSTANCE == null) {
				return;
			}
			if(null == image) {
				return;
			}
			
			//图像显示参数
			StringBuffer param = new StringBuffer("");
			
			// "region=" region/ 区域
			if(StringUtils.trimToNull(image.getRegion()) != null) {
				param.append("region="+image.getRegion()+"/");	
			}
			
			// "columns=" columns/ 列数
			if(image.getColumns() != null) {
				param.append("columns="+image.getColumns()+"/");
			}
			
			// "rows=" rows/ 行数
			if(image.getRows() != null) {
				param.append("rows="+image.getRows()+"/");
			}
			
			// "annotation=" annotation/ 注释
			if(StringUtils.trimToNull(image.getAnnotation()) != null) {
				param.append("annotation="+image.getAnnotation()+"/");
			}
			
			// "imageQuality=" imageQuality/ 图片质量
			if(StringUtils.trimToNull(image.getImageQuality()) != null) {
				param.append("imageQuality="+image.getImageQuality()+"/");
			}
			
			// "windowCenter=" windowCenter/ 中心窗
			if(image.getWindowCenter() != null) {
				param.append("windowCenter="+image.getWindowCenter()+"/");
			}
			
			// "windowWidth=" windowWidth/ 宽窗
			if(image.getWindowWidth() != null) {
				param.append("windowWidth="+image.getWindowWidth()+"/");
			}
			
			// "inverse=" inverse/ 是否翻转
			if(image.getInverse() != null) {
				param.append("inverse="+image.getInverse()+"/");
			}

			// The lock covers the native call, the copy and the write to the client, so a slow
			// client delays every other request.
			synchronized (this) {
				OutputStream out = null;
				LongByReference longPoint = null;
				PointerByReference buf = null;
				byte[] images = null;
				try {
					out = response.getOutputStream();
					longPoint = new LongByReference(0);
					buf = new PointerByReference();
					// A path rejected by inDataPath reaches CreateImage as an empty string; only
					// return code 1 counts as success, and any other code sends an empty body.
					int retCode = DLLINSTANCE.CreateImage(inDataPath(image.getFilePath()), param.toString(), buf, longPoint);
					if (retCode == 1) {
						// The native length is cast to int for the array size, while the loop
						// counts with the long value, so the copy matches the array only when the
						// length fits in an int.
						int len = (int) longPoint.getValue();
						if (len > 0) {
							images = new byte[len];
							long size = longPoint.getValue();
							for (long i = 0; i < size; i++) {
								images[((int) i)] = buf.getValue().getByte(i);
							}
							// FreeBuf runs only on the success path with a positive length, after
							// the copy and before the write.
							DLLINSTANCE.FreeBuf(buf);
							out.write(images);
							out.flush();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing here also runs after a failure, and an IOException from close is
					// caught by the outer handler.
					if (out != null) {
						out.close();
					}
					images = null;
					longPoint = null;
					buf = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据dicom文件路径，输出json化的字符串数据流，包括图像属性和图像像素数据
	 * 
	 * @param req 请求
	 * @param response 响应
	 */
	public void getData4String(HttpServletRequest req, HttpServletResponse response) {
		if (DLLINSTANCE == null) {
			return;
		}

		// These headers are set before the path check, so they also apply to the empty text/plain
		// reply below.
		response.setHeader("Content-Encoding", "gzip");
		response.setHeader("Connection", "keep-alive");
		response.setCharacterEncoding("utf-8");
	
		String filePath = inDataPath(req.getParameter("filePath"));

		if (StringUtils.isNotBlank(filePath)) {
			response.setContentType("application/json;charset=utf-8");
			try {
				synchronized (this) {
					DicomImage dicom = new DicomImage();
					try {
						LongByReference longPoint = null;
						PointerByReference buf = null;
						byte[] imageInfo = null;
						String json = new String();
						try {
							longPoint = new LongByReference(0);
							buf = new PointerByReference();
							Date stime = new Date();
							// The first native call returns the image attributes as JSON text, and
							// its pixelBytes field decides how the second buffer is decoded.
							int retCode = DLLINSTANCE.GetImageParam(filePath, buf, longPoint);
							if (retCode == 1) {
								int size = (int) longPoint.getValue();
								imageInfo = new byte[size];
								for (int i = 0; i < size; i++) {
									imageInfo[i] = buf.getValue().getByte(i);
									
								}
								DLLINSTANCE.FreeBuf(buf);
								
								// The bytes are decoded with the platform default charset, not
								// UTF-8.
								json = new String(imageInfo);
								System.out.println("图像信息:"+json);
								dicom = GsonUtil.fromJson(json,  new TypeToken<DicomImage>() {});
								
								Date etime = new Date();
								System.out.println("读取图像信息用时："+(etime.getTime() - stime.getTime()));
								buf = null;
								longPoint = null;
								
								buf = new PointerByReference();
								longPoint = new LongByReference(0);
								stime = new Date();
								// The return code of GetPixelData is not checked, and the buffer
								// is read in any case.
								DLLINSTANCE.GetPixelData(filePath, buf, longPoint);
								etime = new Date();
								System.out.println("读取图像文件用时："+(etime.getTime() - stime.getTime()));

								stime = new Date();
								int len = dicom.getPixelBytes();
								StringBuffer sb = new StringBuffer();
								// The pixel array is built by hand as a JSON fragment and spliced
								// into the serialized object below, without Gson serializing it.
								sb.append(",\"pixelData\":[");
								
								// Case 1 writes signed bytes (-128..127). Case 2 reads
								// native-order shorts at byte offsets i*2, with a count of half
								// the length, so 524288 bytes give 262144 values. Case 3 masks
								// each byte with 0xFF, so byte -1 becomes 255. Any other value
								// leaves the array empty.
								switch (len) {
								case 1:
									size = (int) longPoint.getValue();
									sb.append(buf.getValue().getByte(0));
									for (int i = 1; i < size; i++) {
										sb.append(",");
										sb.append(buf.getValue().getByte(i));
									}
									break;
								case 2:
									size = (int) (longPoint.getValue()/2);
									sb.append(buf.getValue().getShort(0));
									for (int i = 1; i < size; i++) {
										sb.append(",");
										sb.append(buf.getValue().getShort(i * 2));
									}
									break;
								case 3:
									size = (int) longPoint.getValue(); 
									
									//注意：此处的像素数据转换，java是有符号的，c++是无符号的
									sb.append(buf.getValue().getByte(0) & 0xFF);
									for (int i = 1; i < size; ++i) {
										sb.append(",");
										sb.append(buf.getValue().getByte(i) & 0xFF);
									}
									break;
								default:
									break;
								}
								DLLINSTANCE.FreeBuf(buf);

								sb.append("]");
								
								Gson gson = new Gson();
								String dicomJson = gson.toJson(dicom);
								// The text up to the final closing brace is kept, then the
								// fragment and a new brace are added; for example, {"rows":2} plus
								// ,"pixelData":[1,2] gives {"rows":2,"pixelData":[1,2]}.
								json = dicomJson.substring(0, dicomJson.lastIndexOf("}"))+sb.toString()+"}";
								
								etime = new Date();
								System.out.println("读取图像数据用时："+(etime.getTime() - stime.getTime()));
							}
							
							stime = new Date();
							// When GetImageParam does not return 1, json is still empty, so the
							// gzip of an empty string is sent.
							byte[] output = GZipUtils.compress(json.getBytes("utf-8"));
							Date etime = new Date();
							System.out.println("图像数据转化用时："+(etime.getTime() - stime.getTime()));
							
							// Content-Length is the compressed size, which matches the gzip
							// Content-Encoding header set above.
							response.setContentLength(output.length);
							OutputStream out = response.getOutputStream();
							
							stime = new Date();
							out.write(output);
							etime = new Date();
							System.out.println("输出图像数据用时："+(etime.getTime() - stime.getTime()));
							System.out.println("输出内容长度："+output.length);
							out.flush();
							out.close();
							longPoint = null;
							buf = null;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							longPoint = null;
							buf = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// This reply has no body, but it still carries the gzip Content-Encoding header
				// set before the path check.
				response.setContentType("text/plain");
				OutputStream out = response.getOutputStream();
				String json = "";
				byte[] output = json.getBytes("utf-8");
				out.write(output);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据dicom文件路径，输出json化的对象数据流，包括图像属性和图像像素数据
	 * 
	 * @param req 请求
	 * @param response 响应
	 */
	public void getData4Object(HttpServletRequest req, HttpServletResponse response) {
		if (DLLINSTANCE == null) {
			return;
		}

		response.setHeader("Content-Encoding", "gzip");
		response.setHeader("Connection", "keep-alive");
		response.setCharacterEncoding("utf-8");

		String filePath = inDataPath(req.getParameter("filePath"));

		if (StringUtils.isNotBlank(filePath)) {
			response.setContentType("application/json;charset=utf-8");
			try {
				synchronized (this) {
					DicomImage dicom = new DicomImage();
					try {
						LongByReference longPoint = null;
						PointerByReference buf = null;
						byte[] imageInfo = null;
						String json = new String();
						Date stime = new Date();

						try {
							longPoint = new LongByReference(0);
							buf = new PointerByReference();
							int retCode = DLLINSTANCE.GetImageParam(filePath, buf, longPoint);
							if (retCode == 1) {
								int size = (int) longPoint.getValue();
								imageInfo = new byte[size];
								for (int i = 0; i < size; i++) {
									imageInfo[i] = buf.getValue().getByte(i);
								}
								DLLINSTANCE.FreeBuf(buf);
								
								json = new String(imageInfo);
								System.out.println("图像信息:"+json);
								dicom = GsonUtil.fromJson(json,  new TypeToken<DicomImage>() {});
								// The file path is cleared so that the serialized object does not
								// carry the resolved server path.
								dicom.setFilePath("");
								
								Date etime = new Date();
								System.out.println("读取图像信息用时："+(etime.getTime() - stime.getTime()));
								buf = null;
								longPoint = null;
								
								buf = new PointerByReference();
								longPoint = new LongByReference(0);
								stime = new Date();
								DLLINSTANCE.GetPixelData(filePath, buf, longPoint);
								etime = new Date();
								System.out.println("读取图像文件用时："+(etime.getTime() - stime.getTime()));

								stime = new Date();
								int len = dicom.getPixelBytes();
								
								// Here the pixels are stored on the DicomImage as boxed arrays for
								// Gson to serialize, in place of a spliced text fragment.
								switch (len) {
								case 1:
									size = (int) longPoint.getValue();
									
									//注意：此处的像素数据转换，java是有符号的，c++是无符号的
									Byte[] imageData = new Byte[size];
									for (int i = 0; i < size; ++i) {
										imageData[i] = buf.getValue().getByte(i);
									}
									
									dicom.setPixelData(imageData);
									break;
								case 2:
									size = (int) (longPoint.getValue()/2);
									
									//注意：此处的像素数据转换，java是有符号的，c++是无符号的
									Integer[] imageData1 = new Integer[size];
									for (int i = 0; i < size; ++i) {
										// The short is widened with its sign, so a stored 0xFFFF
										// comes out as -1 rather than 65535.
										imageData1[i] = (int)buf.getValue().getShort(i * 2);
									}
									
									dicom.setPixelData(imageData1);
									break;
								case 3:
									size = (int) longPoint.getValue(); 
									
									//注意：此处的像素数据转换，java是有符号的，c++是无符号的
									Integer[] imageData2 = new Integer[size];
									for (int i = 0; i < size; ++i) {
										// The mask gives values 0..255, as in the JSON-string
										// variant.
										imageData2[i] = buf.getValue().getByte(i) & 0xFF;
									}
									
									dicom.setPixelData(imageData2);
									break;
								default:
									break;
								}
								DLLINSTANCE.FreeBuf(buf);
								
								etime = new Date();
								System.out.println("读取图像数据用时："+(etime.getTime() - stime.getTime()));
							}
							Gson gson = new Gson();
							
							stime = new Date();
							// This runs even when GetImageParam fails, in which case the new,
							// empty DicomImage is compressed and sent.
							byte[] output = GZipUtils.compress(gson.toJson(dicom, new TypeToken<DicomImage>() {}.getType()).getBytes("utf-8"));
							Date etime = new Date();
							System.out.println("图像对象转化用时："+(etime.getTime() - stime.getTime()));
							
							response.setContentLength(output.length);
							OutputStream out = response.getOutputStream();
							
							stime = new Date();
							out.write(output);
							etime = new Date();
							System.out.println("输出图像数据用时："+(etime.getTime() - stime.getTime()));
							System.out.println("输出内容长度："+output.length);
							out.flush();
							out.close();
							longPoint = null;
							buf = null;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							longPoint = null;
							buf = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				response.setContentType("text/plain");
				OutputStream out = response.getOutputStream();
				String json = "";
				byte[] output = json.getBytes("utf-8");
				out.write(output);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据dicom文件路径，返回json化的字符串，包括图像属性和图像像素数据
	 * @param req 请求
	 * @param response 响应
	 * @return json字符串
	 */
	public String getData(HttpServletRequest req, HttpServletResponse response) {
		// The empty string is returned when the library is not loaded, the path is blank or
		// rejected, GetImageParam does not return 1, or an exception occurs.
		String data = new String();
		if (DLLINSTANCE == null) {
			return data;
		}
		String filePath = inDataPath(req.getParameter("filePath"));
		if (StringUtils.isNotBlank(filePath)) {
			try {
				synchronized (this) {
					DicomImage dicom = new DicomImage();
					try {
						LongByReference longPoint = null;
						PointerByReference buf = null;
						byte[] imageInfo = null;
						String json = new String();
						try {
							longPoint = new LongByReference(0);
							buf = new PointerByReference();
							Date stime = new Date();
							int retCode = DLLINSTANCE.GetImageParam(filePath, buf, longPoint);
							if (retCode == 1) {
								int size = (int) longPoint.getValue();
								imageInfo = new byte[size];
								for (int i = 0; i < size; i++) {
									imageInfo[i] = buf.getValue().getByte(i);
								}
								DLLINSTANCE.FreeBuf(buf);
								json = new String(imageInfo);
								System.out.println("图像信息:"+json);
								dicom = GsonUtil.fromJson(json,  new TypeToken<DicomImage>() {});
								
								Date etime = new Date();
								System.out.println("读取图像信息用时："+(etime.getTime() - stime.getTime()));
								buf = null;
								longPoint = null;
								
								buf = new PointerByReference();
								longPoint = new LongByReference(0);
								stime = new Date();
								DLLINSTANCE.GetPixelData(filePath, buf, longPoint);
								etime = new Date();
								System.out.println("读取图像文件用时："+(etime.getTime() - stime.getTime()));

								stime = new Date();
								int len = dicom.getPixelBytes();
								StringBuffer sb = new StringBuffer();
								sb.append(",\"pixelData\":[");
								
								// The decoding matches getData4String: signed bytes, native-order
								// shorts at offsets i*2, or bytes masked to 0..255.
								switch (len) {
								case 1:
									size = (int) longPoint.getValue();
									sb.append(buf.getValue().getByte(0));
									for (int i = 1; i < size; i++) {
										sb.append(",");
										sb.append(buf.getValue().getByte(i));
									}
									break;
								case 2:
									size = (int) (longPoint.getValue()/2);
									sb.append(buf.getValue().getShort(0));
									for (int i = 1; i < size; i++) {
										sb.append(",");
										sb.append(buf.getValue().getShort(i * 2));
									}
									break;
								case 3:
									size = (int) longPoint.getValue(); 
									
									//注意：此处的像素数据转换，java是有符号的，c++是无符号的
									sb.append(buf.getValue().getByte(0) & 0xFF);
									for (int i = 1; i < size; ++i) {
										sb.append(",");
										sb.append(buf.getValue().getByte(i) & 0xFF);
									}
									break;
								default:
									break;
								}
								DLLINSTANCE.FreeBuf(buf);
	
								sb.append("]");
								
								Gson gson = new Gson();
								String dicomJson = gson.toJson(dicom);
								// The pixel fragment goes in just before the final closing brace,
								// so pixelData becomes the last property of the object.
								json = dicomJson.substring(0, dicomJson.lastIndexOf("}"))+sb.toString()+"}";
								
								etime = new Date();
								System.out.println("读取图像数据用时："+(etime.getTime() - stime.getTime()));
								
								// data is assigned only after the whole string is built, so an
								// exception part way through still returns the empty string.
								data = json;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							longPoint = null;
							buf = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 根据dicom文件路径，返回图像对象属性
	 * @param req 请求
	 * @param response 响应
	 * @return 图像对象
	 */
	public DicomImage getInfo(HttpServletRequest req, HttpServletResponse response) {
		// The new DicomImage is returned when the library is missing, the path is rejected, or the
		// native call fails.
		DicomImage dicom = new DicomImage();
		if (DLLINSTANCE == null) {
			return dicom;
		}
		String filePath = inDataPath(req.getParameter("filePath"));
		
		if (StringUtils.isNotBlank(filePath)) {
			try {
				synchronized (this) {
					try {
						LongByReference longPoint = null;
						PointerByReference buf = null;
						byte[] imageInfo = null;
						String json = new String();
						try {
							longPoint = new LongByReference(0);
							buf = new PointerByReference();

							// Only the attributes are read here, with no GetPixelData call, so one
							// buffer is freed and the result carries no pixel data.
							int retCode = DLLINSTANCE.GetImageParam(filePath, buf, longPoint);
							if (retCode == 1) {
								int size = (int) longPoint.getValue();
								imageInfo = new byte[size];
								for (int i = 0; i < size; i++) {
									imageInfo[i] = buf.getValue().getByte(i);
								}
								DLLINSTANCE.FreeBuf(buf);
								json = new String(imageInfo);
								// The fields come only from the native JSON, and filePath is not
								// cleared as it is in getData4Object.
								dicom = GsonUtil.fromJson(json,  new TypeToken<DicomImage>() {});
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							longPoint = null;
							buf = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dicom;
	}
}
