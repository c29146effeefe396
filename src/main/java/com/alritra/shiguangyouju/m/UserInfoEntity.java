/*
 * Mutable bean for a user record: type, open id, nickname, jifen and head image URL, each with a
 * getter and setter. The String fields start as null until set.
 */
package com.alritra.shiguangyouju.m;

/**
 用户信息实体
 */
public class UserInfoEntity {
    private String usertype;

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getUseropenid() {
        return useropenid;
    }

    public void setUseropenid(String useropenid) {
        this.useropenid = useropenid;
    }

    public String getUsernickname() {
        return usernickname;
    }

    public void setUsernickname(String usernickname) {
        this.usernickname = usernickname;
    }

    public int getJifen() {
        return jifen;
    }

    public void setJifen(int jifen) {
        this.jifen = jifen;
    }

    private String useropenid;


    private String usernickname;
    /**
     * A primitive int, so an unset jifen reads 0 rather than null.
     */
    private int jifen;
    private String headurl;

    public String getHeadurl() {
        return headurl;
    }

    public void setHeadurl(String headurl) {
        this.headurl = headurl;
    }

}
