/*
 * Lists the two store platforms an in-app purchase client can target.
 */
package com.rennoto.plugin;

public enum Platform {
    ANDROID,
    AMAZON
}
