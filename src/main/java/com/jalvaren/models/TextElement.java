/*
 * One element of a server-sent text line, read from JSON.
 */
package com.jalvaren.models;

/** A text element; onClick is the action run when it is clicked. */
public class TextElement {
    public String onClick;
}
