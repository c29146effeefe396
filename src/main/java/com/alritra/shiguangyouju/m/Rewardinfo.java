/*
 * One reward entry whose six values are set only by the constructor. Nothing here changes them
 * later, and getters expose the id, points, description and type.
 */
package com.alritra.shiguangyouju.m;

/**
 * One entry of the RewardVideo reward_list answer.
 */
public class Rewardinfo {
	private String postId;
	private int jifen;
	private String desc;
	private String reurl;
	private String type;
	private int order;

	public Rewardinfo(String postId, int jifen, String desc, String reurl, String type, int order) {
		this.postId = postId;
		this.jifen = jifen;
		this.desc = desc;
		this.reurl = reurl;
		this.type = type;
		this.order = order;
	}

	public String getPostId() {
		return postId;
	}

	public int getJifen() {
		return jifen;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}
}
