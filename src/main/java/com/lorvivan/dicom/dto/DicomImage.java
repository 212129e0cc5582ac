/*
 * Carries one DICOM image's display settings and its pixel samples as a plain mutable bean with no
 * checks of its own. The servlet builds one by turning request parameters into JSON and parsing
 * that with Gson, so any field that was not given stays null, and the fields line up with the keys
 * the tests read from the JSON answers.
 */
package com.lorvivan.dicom.dto;

/**
 * dicom图像信息
 */
public class DicomImage {
	// dicom文件路径
	private String filePath;

	// 区域
	private String region;

	// 列数
	private Integer columns;

	// 行数
	private Integer rows;

	// 注释
	private String annotation;

	// 图片质量
	private String imageQuality;

	// 中心窗
	private Double windowCenter;

	// 宽窗
	private Double windowWidth;

	// 是否翻转
	private Boolean inverse;

	// 像素类型: 1 8位灰度, 2 16位灰度, 3 8位RGB
	private int pixelBytes;

	// 像素数据
	private Number[] pixelData;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public Integer getColumns() {
		return columns;
	}

	public void setColumns(Integer columns) {
		this.columns = columns;
	}

	public Integer getRows() {
		return rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getImageQuality() {
		return imageQuality;
	}

	public void setImageQuality(String imageQuality) {
		this.imageQuality = imageQuality;
	}

	public Double getWindowCenter() {
		return windowCenter;
	}

	public void setWindowCenter(Double windowCenter) {
		this.windowCenter = windowCenter;
	}

	public Double getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(Double windowWidth) {
		this.windowWidth = windowWidth;
	}

	public Boolean getInverse() {
		return inverse;
	}

	public void setInverse(Boolean inverse) {
		this.inverse = inverse;
	}

	/**
	 * Being a primitive, this is 0 when never set, and Gson writes it even while dropping null
	 * wrapper fields; this matches the {"pixelBytes":0} answer the tests expect for a missing
	 * file.
	 */
	public int getPixelBytes() {
		return pixelBytes;
	}

	public void setPixelBytes(int pixelBytes) {
		this.pixelBytes = pixelBytes;
	}

	/**
	 * Tests expect 8-bit grey samples here as signed values in the data answer, so 150 shows as
	 * -106.
	 */
	public Number[] getPixelData() {
		return pixelData;
	}

	public void setPixelData(Number[] pixelData) {
		this.pixelData = pixelData;
	}
}
