/*
 * Plain holder for one mail's id, send and read times, like and comment counts, link, read flag
 * and text. Numbers start at 0, the flag at false and texts at null until a setter runs.
 */
package com.alritra.shiguangyouju.m;

import java.io.Serializable;

/**
 * One public mail as FutureMail_Get_NewMail lists it. Serializable because it travels as the
 * "pbmailentity" extra.
 */
public class PublicMailEntity implements Serializable {
	/**
	 * A fixed id, so adding or changing members does not change the computed id that deserializing
	 * the extra checks against.
	 */
	private static final long serialVersionUID = 1L;

	private int mailid;
	private String sendtime;
	private String readtime;
	private int likes;
	private int comments;
	private String link_url;
	/**
	 * Starts false until setIsread runs.
	 */
	private boolean isread;
	private String mail_comtent;

	public int getMailid() {
		return mailid;
	}

	public void setMailid(int mailid) {
		this.mailid = mailid;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

	public void setReadtime(String readtime) {
		this.readtime = readtime;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public boolean getIsread() {
		return isread;
	}

	public void setIsread(boolean isread) {
		this.isread = isread;
	}

	public String getMail_comtent() {
		return mail_comtent;
	}

	public void setMail_comtent(String mail_comtent) {
		this.mail_comtent = mail_comtent;
	}
}
