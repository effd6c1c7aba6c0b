package com.calnevel.newOnAir.util;

/** The same helper as OnairApi, under the name the chat screens use. */
public class OnApi extends OnairApi {
}
