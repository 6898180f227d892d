/*
 * Makes subclasses such as Article Serializable without adding any members.
 */
package com.galdelin.szpaper.entity;

import java.io.Serializable;

public abstract class Base implements Serializable{

}
