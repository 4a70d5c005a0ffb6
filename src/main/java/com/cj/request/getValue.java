package com.cj.request;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

//**************************************************************
// Tag for 'get' retrieves the parsed reply from response and
// places in attribute on page.
//**************************************************************

public class getValue extends TagSupport
{
    private PageContext pageContext;
    private Tag parent;

    private int num = 0;
    private String id = null;

    //***************************************
    // Get/Set the tag Attributes
    //***************************************

    // Specifies which parsed element to return

    public void setNum(int n) {
        num = n;
    }

    public int getNum() {
        return num;
    }

    // Specifies name of attribute

    public void setId(String s) {
        id = s;
    }

    public String getId() {
        return id;
    }

    //***************************************
    // Tag Controls
    //***************************************

    public int doStartTag() throws JspException {
	return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
	String result = "";
	HttpRequest r = (HttpRequest)findAncestorWithClass(this,
                              HttpRequest.class);
	if(r == null) throw new JspException("Could not find ancestor HttpRequest");

	Vector elems = r.getParameters();
	if(elems == null) throw new JspException("Could not get parsed parameters");

	if(num >= 0 && num < elems.size()) {
	    result = (String)elems.elementAt(num);
	} else {
	    throw new JspException("Invalid index " + num + " for parameter");
        }

	 if(id != null) {
	    pageContext.setAttribute(id, result, PageContext.PAGE_SCOPE);
	 } else {
	    try {
		pageContext.getOut().write(result);
            } catch (IOException ioe) {
		throw new JspException ("IO Error: " + ioe.getMessage());
  	    }
	}

	// Clean Up For Possible Reuse

	dropData();
	return EVAL_PAGE;
    }

    public void release() {
	dropData();
    }

    private void dropData() {
	num = 0;
	id = null;
    }

    // Sets the page context for this tag handler. This
    // method is invoked before doStartTag()

    public void setPageContext(PageContext pc) {
        this.pageContext = pc;
    }

    // Called by the container to notify the tag handler of the parent

    public void setParent(Tag parent) { this.parent = parent; }

    public Tag getParent() { return parent; }

}
