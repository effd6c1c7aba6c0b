/*
 * Fetches XML by GET from the stored URL or by a form POST, then parses it with XMLHandler into a
 * vector of row tables held in vec. parseXML and RatingProgramme read the body into xml, set
 * status true, and pass the text to parseStringXML. parseStringXML turns status false and vec null
 * on any parse error. setData then copies the nr and xs fields of the first row for getNumberRows
 * and getXMLSerial. All results live in instance fields, so read the getters after the fetch or
 * parse call returns.
 */
package com.calnevel.newOnAir.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParser {


	public  static final Object syncObj=new Object();
	private String nr;
	private String xs;
	private Vector<Hashtable<String,String>> vec=new Vector<Hashtable<String,String>>();
	private boolean status=false;
	private String xml=null;
	
	private String url;
	private String[] tags;
	private String startRow;
	
	public XmlParser(String url, String[] tags, String startRow){
		this.url=url;
		this.tags=tags;
		this.startRow=startRow;
	}

	//Parse the xml string
	public void parseStringXML(String stringXml) {
		// The string is encoded with the platform default charset before the parser reads it.
		InputStream is = new ByteArrayInputStream(stringXml.getBytes());
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		
		try {
			//external entities are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp=spf.newSAXParser();
			XMLReader xr=sp.getXMLReader();

			// A new handler is made on each call, so rows never carry over between parses. It
			// takes this object's startRow and tags.
			XMLHandler myXMLHandler=new XMLHandler(startRow, tags);

			xr.setContentHandler(myXMLHandler);
			xr.parse(new InputSource(is));
			// This empties a vector a caller may already hold from getAllData before it is
			// replaced; after a failure there is none.
			if (vec!=null) vec.clear();
			vec=myXMLHandler.getHandledData();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			// A failed parse leaves status false and vec null, so getAllData then returns null and
			// setData would throw.
			this.setStatus(false);
			vec=null;
		} catch (SAXException e) {
			e.printStackTrace();
			this.setStatus(false);
			vec=null;
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(false);
			vec=null;
		}		
	}

	//get the xml string from the url and parse it
	public void parseXML(){
		
		try{
			//send the url using the get method
			HttpClient client = new DefaultHttpClient();  
			HttpGet request = new HttpGet(url);
			HttpResponse response=client.execute(request);
			if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				System.out.println("ok, hitted url: "+url+" code: "+response.getStatusLine().getStatusCode());

				InputStream is=response.getEntity().getContent();
				xml=Utils.readInputStreamAsString(is);
				// Set before parsing, so that a failed parse leaves it false.
				this.status=true;
				this.parseStringXML(xml); 
			}else{
				System.out.println("error connection: "+response.getStatusLine().getStatusCode());
				this.setStatus(false);
				// A non-200 reply also nulls vec, so getAllData returns null after a failed fetch.
				vec=null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(false);
			vec=null;
		}
	}
	
	/**
	 * Posts every entry of hash as a URL-encoded form field, using toString for key and value. It
	 * sends to the url argument rather than the stored one, and parses a 200 reply with the
	 * constructor's tags and startRow.
	 */
	public void RatingProgramme(String url, String[] tags,Hashtable<String, String> hash){
		//Create a new HttpClient and Post Header
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(hash.size());
			//Set of a hasTable
			Set<?> set=hash.entrySet();
			Iterator<?> it=set.iterator();
			while (it.hasNext()){
				Map.Entry<?,?> me=(Map.Entry<?,?>)it.next();
				nameValuePairs.add(new BasicNameValuePair(me.getKey().toString(), me.getValue().toString()));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// send data
			HttpResponse response=httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				
				xml=Utils.readInputStreamAsString(response.getEntity().getContent());	
				// Set before parsing, so that a failed parse leaves it false.
				this.setStatus(true);
				this.parseStringXML(xml);
			}else{
				System.out.println("error connection: "+response.getStatusLine().getStatusCode());
				// Unlike parseXML, a non-200 reply or I/O failure here leaves vec holding the
				// previous result, so check getStatus before reading data.
				this.setStatus(false);
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			this.setStatus(false);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(false);
		}

	}
	//get the parser data
	public void setData(){
	
		Hashtable<String,String> rowData=new Hashtable<String,String>();
		rowData.clear();
		// Requires vec to be non-null with at least one row; otherwise this throws. Only the first
		// row's nr and xs are read, and each is null if that row lacks it.
		rowData=vec.elementAt(0);
		this.nr=rowData.get("nr");
		this.xs=rowData.get("xs");
		
	}

	private void setStatus(boolean boo){
		this.status=boo;
	}

	public String getXMLSerial(){
		return this.xs;
	}
	public String getNumberRows(){
		return this.nr;
	}
	public Vector<Hashtable<String,String>> getAllData(){
		return this.vec;
	}
	public boolean getStatus(){
		return this.status;
	}
	public String getOriginalXml(){
		return this.xml;
	} 
}
