/*
 * Holds one record's id, title, description and image URL as mutable strings; getRi/setRi,
 * getT/setT and getIu/setIu read and replace recordId, title and imageUrl, with no validation.
 */
package com.calnevel.newOnAir.object;

public class ObjectBagdesDetails {
	String recordId, title, desc, imageUrl;

	public ObjectBagdesDetails(String recordId, String title, String desc, String imageUrl) {
		this.recordId = recordId;
		this.title = title;
		this.desc = desc;
		this.imageUrl = imageUrl;		
	}
	
	public String getRi() {
		return recordId;
	}
	public void setRi(String recordId) {
		this.recordId = recordId;
	}
	public String getT() {
		return title;
	}
	public void setT(String title) {
		this.title = title;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getIu() {
		return imageUrl;
	}
	public void setIu(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
