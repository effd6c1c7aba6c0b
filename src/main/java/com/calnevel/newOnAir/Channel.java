/*
 * Keeps the chosen channels as one static map from list position to channel title. Each
 * constructor and setHash replace that shared map, so the static getters always report the most
 * recent choice. Each getter builds a new list every call, empty when no map is set, in the map's
 * enumeration order rather than sorted.
 */
package com.calnevel.newOnAir;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Channel {
	private static Hashtable<Integer, String> hash;
	private static ArrayList<String> listChannel;
	private static ArrayList<Integer> listNumberChannel;
	
	public Channel(){
		hash = new Hashtable<Integer, String>();
		hash.clear();
	}
	
	public Channel(Hashtable<Integer, String> hash){
		Channel.hash = hash;
	}
	
	public void setHash(Hashtable<Integer, String> ht){
		hash = ht;
	}
	
	public static ArrayList<String> getListChannel(){
		listChannel = new ArrayList<String>();
		listChannel.clear();
		if(hash!=null){
			Enumeration<?> e = hash.elements();
			while(e.hasMoreElements()){
				listChannel.add(e.nextElement().toString());
			}
		}
		return listChannel;
	}
	
	public static ArrayList<Integer> getChannelNumber(){
		listNumberChannel = new ArrayList<Integer>();
		listNumberChannel.clear();
		if(hash!=null){
			Enumeration<?> e = hash.keys();
			while(e.hasMoreElements()){
				// Each key is turned into text and parsed back into an int.
				int keys = Integer.parseInt(e.nextElement().toString());
				listNumberChannel.add(keys);
			}
		}
		return listNumberChannel;
	}
}
