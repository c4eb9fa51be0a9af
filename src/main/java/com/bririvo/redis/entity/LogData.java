package com.bririvo.redis.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * One log entry parked in Redis as JSON and shipped to the Elasticsearch index fc-<index> with type
 * <docType>.
 */
public class LogData {

	private String index;

	private String docType;

	/**
	 * Written as an ISO-8601 string, so that Elasticsearch maps it as a date; LogRecycler purges
	 * fc- indices by this field.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
	private Date start;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}
}
