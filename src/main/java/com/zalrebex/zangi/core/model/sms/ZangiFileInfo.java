package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** What a document message tells of its file (sent as JSON in the message's msgInfo). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo {

	private String fileName;
	private String filePath;
	private Long fileSize;
	private String fileType;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/** The name with its type as extension, unless the name already ends with it. */
	public String getFullFileName() {
		if (fileType == null || fileType.length() == 0 || fileName.endsWith("." + fileType)) {
			return fileName;
		}
		return fileName + "." + fileType;
	}
}
