package com.miui.radio.data;

import java.util.List;

/**
 * One answer of the backend: a page of items, the count of all items and, for searches, the
 * session the search click feedback names.
 */
public class NetworkResult<L> {
    private List<L> list;
    private int total;
    private String session;

    public List<L> getList() {
        return list;
    }

    public void setList(List<L> list) {
        this.list = list;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
