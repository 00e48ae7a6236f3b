package com.example.VnProject;

/**
 * Bundles the URL, host name, current and new password and query name of one request, all set
 * together by SetPostData.
 */
class PostData{
    String url;
    String fqdn;
    String password;
    String newpassword;
    String query;

    public void SetPostData(String url ,String fqdn ,String pass ,String newpass ,String query){
        this.url = url;
        this.fqdn = fqdn;
        this.password = pass;
        this.newpassword = newpass;
        this.query = query;
    }
}
