/*
 * Holds one server answer as strings (address, key, result and running flag), each set by its own
 * setter and read straight from the fields.
 */
package com.example.VnProject;

class PostAns {
    String ad_address;
    String key;
    String result;
    String adat_running;

    public void SetPostAddress(String address) {
        ad_address = address;
    }

    public void SetPostKey(String postkey) {
        key = postkey;
    }

    public void SetPostRresult(String res) {
        result = res;
    }

    public void SetAdatRunning(String adat_running) {
        this.adat_running = adat_running;
    }
}
