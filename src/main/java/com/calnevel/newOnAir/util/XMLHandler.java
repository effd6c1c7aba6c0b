/*
 * SAX handler that flattens repeated records into a vector of tag-to-text tables. Text is buffered
 * per element. On each end tag whose name is in the tags array, that text goes into the current
 * row table. The end of a startRow element appends the table to the result once at least one field
 * was stored. The parser calls startElement, characters and endElement in document order, and
 * getHandledData is read after parsing ends.
 */
package com.calnevel.newOnAir.util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

	private String mCurrentTag = "";
	private String mCurrentText = "";
	/**
	 * True between rows: the next stored field opens a new table, and a startRow end tag is
	 * ignored while this stays true, so rows with no wanted fields are dropped.
	 */
	private	 boolean needNewRowData;
	private Hashtable<String, String> rowData;
	private Vector<Hashtable<String, String>> level0v=new Vector<Hashtable<String,String>>();
	private String startRow;

	private String [] tags;


	public XMLHandler(String startRow, String[] tags) {
		this.startRow=startRow;
		this.tags=tags;
		needNewRowData=true;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}  

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mCurrentTag = qName;
		mCurrentText = "";

		if (mCurrentTag.equalsIgnoreCase(startRow)){
			if (needNewRowData==true){
				// This table is replaced again by the first stored field, since needNewRowData is
				// still true at that point.
				rowData=new Hashtable<String, String>();
			}
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is kept only for the tag names in this chain. A tag that is in the tags array but
		// missing here is stored as an empty string.
		if (mCurrentTag.equals("l")) {
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("xs")){ 
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nr")){  
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("r")){ 
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("ri")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("lid")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("iu")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("t") || mCurrentTag.equals("title")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nlt")){  
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nlu")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nlid")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nlp")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("nms")){   
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("srate")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("crate")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length));  		
		}else if (mCurrentTag.equals("value")){ 
			mCurrentText = mCurrentText.concat(new String(ch, start, length)); 
		}else if (mCurrentTag.equals("val")){
			mCurrentText = mCurrentText.concat(new String(ch, start, length));  
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
	throws SAXException {

		// charcters (parser) is called several times, thus the buffering.
		//when a row finishes, all its fields must have been recorded
		if (name.equalsIgnoreCase(startRow) && needNewRowData==false){
			level0v.addElement(rowData); //store the result
			needNewRowData=true;//the next searched tag starts a new row
		}else if (Arrays.asList(tags).contains(mCurrentTag)){ // it's the tag that is required
			//it's the first searched tag
			if (needNewRowData==true){
				rowData=new Hashtable<String, String>(); //it's first searched tag
				needNewRowData=false; //new register requiered.
			}
			// Example: startRow "item", tags {"t","val"}, input <item><t>A</t><val>5</val></item>.
			// The end of t opens a table and stores t=A. The end of val adds val=5. The end of
			// item appends {t=A, val=5} and resets the flag. Tag matching here is case-sensitive,
			// while startRow matching ignores case.
			rowData.put(mCurrentTag, mCurrentText);
		}
		// Blanking the tag means an enclosing element's end tag sees an empty mCurrentTag. So only
		// the innermost element's text is stored, and text after a child element is not collected.
		mCurrentTag = "";
		mCurrentText = "";
	}

	public Vector<Hashtable<String,String>> getHandledData(){
		return this.level0v;
	}
}
