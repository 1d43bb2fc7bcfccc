package com.miui.radio.data;

/**
 * A channel's newest program, held as JSON text in CompleteData's latest field.
 */
public class Latest {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
