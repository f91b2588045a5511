package com.cc.ccdtdiagapp.utilities.model;

/**
 * One row of the write-configuration list: the parameter title, the value read from the vehicle,
 * the value to write and, for spinner rows, the choices offered.
 */
public class WritePageItem {
    private String title;
    private String get_value;
    private String post_value;
    private String[] post_value_spinner;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGet_value() {
        return get_value;
    }

    public void setGet_value(String get_value) {
        this.get_value = get_value;
    }

    public void setPost_value(String post_value) {
        this.post_value = post_value;
    }

    /**
     * Null for rows without a spinner.
     */
    public String[] getPost_value_spinner() {
        return post_value_spinner;
    }

    public void setPost_value_spinner(String[] post_value_spinner) {
        this.post_value_spinner = post_value_spinner;
    }
}
