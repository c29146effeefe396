/*
 * Holds one music track's serial, name, detail text, play order and downloaded flag, with a detail
 * getter that prefixes the name.
 */
package com.alritra.shiguangyouju.m;

public class MusicInfo {
	private String music_serial;//music  唯一编码-
	private String music_name;//music名称-
	private String music_detail;//music详情-
	private int  music_order;//music播发顺序-
	/**
	 * Starts false, so an instance built with the no-argument constructor counts as not downloaded
	 * until setDowned is called.
	 */
	private boolean downed=false;//是否已经下载到本地

	public MusicInfo(){

	}

	public MusicInfo(String serial,String name,String detail,int order,boolean downed) {
		this.music_serial=serial;
		this.music_name=name;
		this.music_detail=detail;
		this.music_order=order;
		this.downed=downed;
	}

	/**
	 * Returns the name and the stored detail joined by a carriage return and line feed, not the
	 * raw detail; e.g. name "Rain" and detail "Piano" give "Rain\r\nPiano", and a null field
	 * appears as the text "null".
	 */
	public String getMusic_detail() {
		return music_name+"\r\n"+music_detail;
	}

	public void setMusic_detail(String music_detail) {
		this.music_detail = music_detail;
	}

	public int getMusic_order() {
		return music_order;
	}

	public void setMusic_order(int music_order) {
		this.music_order = music_order;
	}

	public String getMusic_serial() {
		return music_serial;
	}

	public void setMusic_serial(String music_serial) {
		this.music_serial = music_serial;
	}

	public String getMusic_name() {
		return music_name;
	}

	public void setMusic_name(String music_name) {
		this.music_name = music_name;
	}

	public boolean isDowned() {
		return downed;
	}

	public void setDowned(boolean downed) {
		this.downed = downed;
	}
}
