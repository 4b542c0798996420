/*
 * Mutable holder for one user's profile fields, with a getter and setter for each and no
 * validation. userId and isMysite are boxed Integers, so unlike the other beans they start as null
 * rather than 0.
 */
package com.lanrotro.zxnews.Bean;

public class UserEntity {
    /**
     * Because userId is an Integer, code that unboxes getUserId() into an int throws
     * NullPointerException while it is still unset, and comparing two values with == compares
     * object references, not numbers.
     */
    Integer userId;
    String username;
    /**
     * tokey is held as a plain string field and returned exactly as set.
     */
    String tokey;
    String truename;
    String icon;
    String homesite;
    /**
     * isMysite is an Integer too, so it can be null besides any int value; callers must check for
     * null before unboxing.
     */
    Integer isMysite;
    String xingxiaourl;
    String zhaoshangurl;
    String wmpurl;
    /**
     * province, city, jobCorp, jobStatus and bbsIntro are free text with no format checks in this
     * class.
     */
    String province;
    String city;
    String jobCorp;
    String jobStatus;
    String bbsIntro;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTokey() {
        return tokey;
    }

    public void setTokey(String tokey) {
        this.tokey = tokey;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHomesite() {
        return homesite;
    }

    public void setHomesite(String homesite) {
        this.homesite = homesite;
    }

    public Integer getIsMysite() {
        return isMysite;
    }

    public void setIsMysite(Integer isMysite) {
        this.isMysite = isMysite;
    }

    public String getXingxiaourl() {
        return xingxiaourl;
    }

    public void setXingxiaourl(String xingxiaourl) {
        this.xingxiaourl = xingxiaourl;
    }

    public String getZhaoshangurl() {
        return zhaoshangurl;
    }

    public void setZhaoshangurl(String zhaoshangurl) {
        this.zhaoshangurl = zhaoshangurl;
    }

    public String getWmpurl() {
        return wmpurl;
    }

    public void setWmpurl(String wmpurl) {
        this.wmpurl = wmpurl;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getJobCorp() {
        return jobCorp;
    }

    public void setJobCorp(String jobCorp) {
        this.jobCorp = jobCorp;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getBbsIntro() {
        return bbsIntro;
    }

    public void setBbsIntro(String bbsIntro) {
        this.bbsIntro = bbsIntro;
    }
}
