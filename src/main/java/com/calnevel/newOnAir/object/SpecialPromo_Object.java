/*
 * Holds one promotion record as thirteen mutable strings: ids for the record, list, title and
 * product, a title, an image URL and description, a notification link URL, id and message, a
 * phone, a thumbnail and a redeem value. The constructor fills them all. Each field has a getter
 * and setter, some with short names, and nothing is validated, so null or empty values pass
 * through unchanged. No notification link title or parameter is kept here.
 */
package com.calnevel.newOnAir.object;

public class SpecialPromo_Object {
	String recordId, listId, titleId, productId, title,
			imageUrl, desc, notifLinkUrl, notifLinkId, notifMessage, phone, thumbnail, redeem;
	
	/**
	 * Thirteen String parameters in a fixed order; a swapped argument compiles and is stored
	 * silently under the wrong field.
	 */
	public SpecialPromo_Object(String recordId, String listId, String titleId, String productId, String title,
			String imageUrl, String desc, String notifLinkUrl, String notifLinkId, 
			String notifMessage, String phone, String thumbnail, String redeem) {
		
		this.recordId = recordId;
		this.listId = listId;
		this.titleId = titleId;
		this.productId = productId;
		this.title = title;
		this.imageUrl = imageUrl;
		this.desc = desc;
		this.notifLinkUrl = notifLinkUrl;
		this.notifLinkId = notifLinkId;
		this.notifMessage = notifMessage;
		this.phone = phone;
		this.thumbnail = thumbnail;
		this.redeem = redeem;
	}
	
	/**
	 * redeem, thumbnail and phone use full-name accessors, while the remaining fields use the
	 * abbreviated ones below.
	 */
	public String getRedeem() {
		return redeem;
	}

	public void setRedeem(String redeem) {
		this.redeem = redeem;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Ri is recordId, Lid listId, Tid titleId, Pid productId, T title, Iu imageUrl, Nlu
	 * notifLinkUrl, Nlid notifLinkId and Nms notifMessage.
	 */
	public String getRi() {
		return recordId;
	}
	public void setRi(String recordId) {
		this.recordId = recordId;
	}
	
	public String getLid() {
		return listId;
	}
	public void setLid(String listId) {
		this.listId = listId;
	}
	public String getTid() {
		return titleId;
	}

	public void setTid(String titleId) {
		this.titleId = titleId;
	}

	public String getPid() {
		return productId;
	}

	public void setPid(String productId) {
		this.productId = productId;
	}

	public String getT() {
		return title;
	}
	public void setT(String title) {
		this.title = title;
	}
	
	public String getIu() {
		return imageUrl;
	}

	public void setIu(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getNlu() {
		return notifLinkUrl;
	}
	public void setNlu(String notifLinkUrl) {
		this.notifLinkUrl = notifLinkUrl;
	}
	public String getNlid() {
		return notifLinkId;
	}
	public void setNlid(String notifLinkId) {
		this.notifLinkId = notifLinkId;
	}

	public String getNms() {
		return notifMessage;
	}
	public void setNms(String notifMessage) {
		this.notifMessage = notifMessage;
	}

}
