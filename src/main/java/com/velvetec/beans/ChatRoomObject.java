/*
 * Holds one item's display data: string fields for text parts and metadata, and int fields for
 * colours, each reached through a plain getter and setter with no checks or logic. Most strings
 * start empty, one starts as "t", and every colour starts as an opaque value built from a
 * six-digit hex string. It is Serializable, so instances can be stored inside other serialized
 * objects such as AppSaver.
 */
package com.velvetec.beans;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default is computed from the class's structure; adding,
 * removing or retyping members changes it, and earlier serialized instances then fail to load.
 */
public class ChatRoomObject implements Serializable {

	/**
	 * String fields start as "" rather than null, so getters return non-null until a setter is
	 * given null.
	 */
	private String id = "";
	private String userName = "";
	private String timeSeconds = "";
	private String body = "";
	// field names are part of the default serialized form
	private String a = "";
	private String ty = "";
	private String type = "";
	private String subtype = "";
	private String headerTextData = "";
	private String footer1TextData = "";
	private String footer2TextData = "";
	private String timeData = "";
	private String locationData = "";
	private String topText = "";
	/**
	 * The one string field with a non-empty default.
	 */
	private String useTopData = "t";
	private String link = "";
	private String route = "";
    private String transitType = "";

	/**
	 * Subtracting 16777216 (0x1000000) from a 24-bit RGB value sets the top byte to FF in two's
	 * complement: 0xFFFFFF gives -1, the pattern 0xFFFFFFFF, an opaque ARGB colour.
	 */
	private int topTextColor = Integer.parseInt("FFFFFF", 16)
			- 16777216;
	/**
	 * 0x999999 is 10066329; minus 16777216 gives -6710887, the pattern 0xFF999999.
	 */
	private int topDataTextColor = Integer.parseInt("999999", 16)
			- 16777216;
	/**
	 * Black: 0 - 16777216 = -16777216, the pattern 0xFF000000, so zero RGB still yields a non-zero
	 * int.
	 */
	private int headerTextColor = Integer.parseInt("000000", 16)
			- 16777216;
	private int bodyTextColor = Integer.parseInt("000000", 16)
			- 16777216;
	/**
	 * 0x333333 is 3355443; minus 16777216 gives -13421773, the pattern 0xFF333333, shared by the
	 * footer, time and location defaults.
	 */
	private int footer1TextColor = Integer.parseInt("333333", 16)
			- 16777216;
	private int timeTextColor = Integer.parseInt("333333", 16)
			- 16777216;
	private int locationTextColor = Integer.parseInt("333333", 16)
			- 16777216;
	private int footer2TextColor = Integer.parseInt("333333", 16)
			- 16777216;
	private int subtypeColor = Integer.parseInt("000000", 16)
			- 16777216;
	private int subtypeGradientStartColor = Integer.parseInt("000000", 16)
			- 16777216;
	private int subtypeGradientEndColor = Integer.parseInt("000000", 16)
			- 16777216;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTimeSeconds() {
		return timeSeconds;
	}

	public void setTimeSeconds(String timeSeconds) {
		this.timeSeconds = timeSeconds;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public String getA() {
		return a;
	}
	
	public void setA(String a) {
		this.a = a;
	}

	public String getTy() {
		return ty;
	}

	public void setTy(String ty) {
		this.ty = ty;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getTimeData() {
		return timeData;
	}

	public void setTimeData(String timeData) {
		this.timeData = timeData;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

    public String getTransitType() {
        return transitType;
    }

    public void setTransitType(String transitType) {
        this.transitType = transitType;
    }

	public String getLocationData() {
		return locationData;
	}

	public void setLocationData(String locationData) {
		this.locationData = locationData;
	}

	public String getHeaderTextData() {
		return headerTextData;
	}

	public void setHeaderTextData(String headerTextData) {
		this.headerTextData = headerTextData;
	}

	public String getFooter1TextData() {
		return footer1TextData;
	}

	public void setFooter1TextData(String footer1TextData) {
		this.footer1TextData = footer1TextData;
	}

	public String getFooter2TextData() {
		return footer2TextData;
	}

	public void setFooter2TextData(String footer2TextData) {
		this.footer2TextData = footer2TextData;
	}

	/**
	 * Named topTextData but backed by the field topText, and the serialized form uses topText.
	 */
	public String getTopTextData() {
		return topText;
	}

	public void setTopTextData(String topText) {
		this.topText = topText;
	}

	/**
	 * Returns the raw string as set, "t" until changed; nothing here parses it into a boolean.
	 */
	public String getUseTopData() {
		return useTopData;
	}

	public void setUseTopData(String useTopData) {
		this.useTopData = useTopData;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getTopTextColor() {
		return topTextColor;
	}

	/**
	 * Colour setters store any int as given, with no alpha or range check, so a value without the
	 * FF top byte is kept unchanged.
	 */
	public void setTopTextColor(int topTextColor) {
		this.topTextColor = topTextColor;
	}

	public int getTopDataTextColor() {
		return topDataTextColor;
	}

	public void setTopDataTextColor(int topDataTextColor) {
		this.topDataTextColor = topDataTextColor;
	}

	public int getHeaderTextColor() {
		return headerTextColor;
	}

	public void setHeaderTextColor(int headerTextColor) {
		this.headerTextColor = headerTextColor;
	}

	public int getBodyTextColor() {
		return bodyTextColor;
	}

	public void setBodyTextColor(int bodyTextColor) {
		this.bodyTextColor = bodyTextColor;
	}

	public int getFooter1TextColor() {
		return footer1TextColor;
	}

	public void setFooter1TextColor(int footer1TextColor) {
		this.footer1TextColor = footer1TextColor;
	}

	public int getTimeTextColor() {
		return timeTextColor;
	}

	public void setTimeTextColor(int timeTextColor) {
		this.timeTextColor = timeTextColor;
	}

	public int getLocationTextColor() {
		return locationTextColor;
	}

	public void setLocationTextColor(int locationTextColor) {
		this.locationTextColor = locationTextColor;
	}

	public int getFooter2TextColor() {
		return footer2TextColor;
	}

	public void setFooter2TextColor(int footer2TextColor) {
		this.footer2TextColor = footer2TextColor;
	}

	public int getSubtypeColor() {
		return subtypeColor;
	}

	public void setSubtypeColor(int subtypeColor) {
		this.subtypeColor = subtypeColor;
	}

	public int getSubtypeGradientStartColor() {
		return subtypeGradientStartColor;
	}

	public void setSubtypeGradientStartColor(int subtypeGradientStartColor) {
		this.subtypeGradientStartColor = subtypeGradientStartColor;
	}

	public int getSubtypeGradientEndColor() {
		return subtypeGradientEndColor;
	}

	/**
	 * Overwrites the default outright; the gradient start and end colours are set independently
	 * and nothing keeps them related.
	 */
	public void setSubtypeGradientEndColor(int subtypeGradientEndColor) {
		this.subtypeGradientEndColor = subtypeGradientEndColor;
	}
}
