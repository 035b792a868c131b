package com.lannofen.bean;

/**
 * The names of the five favourites stored on the amplifier.
 */
public class FavoriteBean {
    public String favorite1;
    public String favorite2;
    public String favorite3;
    public String favorite4;
    public String favorite5;
}
