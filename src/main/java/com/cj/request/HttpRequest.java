package com.cj.request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

// Body tag that performs an HTTP GET or POST and parses the reply
// according to a template

public class HttpRequest extends BodyTagSupport
{
    static private final String TIMESTAMP = "1";
    static private final String CACHEVALUE = "2";
    static private final String REQUESTGETCACHE = "rqstgtch";
    static private final String REQUESTPUTCACHE = "rqstptch";
    static private final String START = "%";
    static private final char fillchar = '=';
    static private final String cvt =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    PageContext pageContext;
    private String host = "";
    private Vector vArgs = null;
    private Vector elems = null;
    private String template = "";
    private String args = "";
    private String NEWLINE = "\n";
    private String method = "get";
    private String name = null;
    private String password = null;
    private String scope = "APPLICATION";
    private int ttl = 0;
    private long timeout = -1;
    private String proxyHost = null;
    private String proxyPort = null;
    private String encoding = null;

    //***************************************
    // Define JavaBean properties
    //***************************************

    public void setEncoding(String encoding) {
	this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setTimeout(long timeout) {
	this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setProxyHost(String proxyHost) {
	this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(String proxyPort) {
	this.proxyPort = proxyPort;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setHost(String h) {
	host = h;
    }

    public String getHost() {
        return host;
    }

    public void setMethod(String method) {
	this.method = method;
    }

    public String getMethod() {
        return method;
    }

    // Specifies the scope of the cache (APPLICATION or SESSION)

    public void setScope(String scope) {
	this.scope = scope.toUpperCase();
    }

    public String getScope() {
        return scope;
    }

    public void setTtl(int ttl) {
	this.ttl = ttl;
    }

    public int getTtl() {
        return ttl;
    }

    public void setArgs(String args) {

	// This will assume something in the form k1,v1,k2,v2 ...
	// so if there is a failure, then stop processing

	StringTokenizer st = new StringTokenizer(args, ",");
	this.args = args;
        while(st.hasMoreTokens()) {
            try {
                String k = st.nextToken();
                String v = st.nextToken();
                if(k == null || v == null) break;
		if(this.vArgs == null) this.vArgs = new Vector();
                vArgs.addElement(k);
                vArgs.addElement(v);

	     } catch(Exception e) {
	         continue;
	     }
         }
    }

    public String getArgs() {
        return args;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    // Get access to parsed elements
    public Vector getParameters() {
	return this.elems;
    }

    public void setPageContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public void doInitBody() {
	this.NEWLINE = System.getProperty("line.separator");

	// Actually attempt the get or post

	String response = action();

	// Parse the response

        elems = parse(response);
    }

    public int doAfterBody() {
	BodyContent bodyOut = getBodyContent();
        String bstring;

	// Get output generated in the body
        if (bodyOut == null)
            bstring = "";
       	else {
            bstring = bodyOut.getString();
       	if (bstring == null)
            bstring = "";

             // Clear the output
            bodyOut.clearBody();
        }

	// Substitute %digit for parsed parameters
	String newstr = expand(bstring, elems);	

	// Print the new string	into outer writer
       	try {
	    JspWriter sout = bodyOut.getEnclosingWriter();
            sout.print(newstr);
        } catch(Exception io) {
	    System.out.println("Could not save body");
        }

	// Clean up
        vArgs = null;
	args = null;
        return SKIP_BODY;
    }

    public int doEndTag() {
	dropData();
        return EVAL_PAGE;
    }

    public void release() {
	dropData();
    }

    private void dropData() {
        host = "";
        vArgs = null;
        elems = null;
        template = "";
	args = "";
	method = "get";
        name = null;
        password = null;
	scope = "APPLICATION";
        ttl = 0;
	timeout = -1;
	proxyHost = null;
	proxyPort = null;
	encoding = null;
    }

    private void setBasic(URLConnection uc) {

	// If username/password supplied then add Authorization information

	if(name != null && password != null) {
	    uc.setRequestProperty("Authorization", 
                        "Basic " + encode64(name + ":" + password));
	}
    }

    // Give up connecting or reading after 'timeout' milliseconds

    private void applyTimeout(URLConnection uc) {
	if(this.timeout > 0) {
	    uc.setConnectTimeout((int)this.timeout);
	    uc.setReadTimeout((int)this.timeout);
	}
    }

    // Base64-encode a string for Basic authentication

    private String encode64(String text)
    {
        StringBuffer ret = new StringBuffer();
        byte[] buf = text.getBytes();
        int len = buf.length;
        for (int i = 0; i < len; i += 3) {
            if ((i + 2) < len) {
                String twentyfourBits = toBinaryString(buf[i]) +
                    toBinaryString(buf[i + 1]) + toBinaryString(buf[i + 2]);
                ret.append(cvt.charAt(Integer.parseInt("00" + twentyfourBits.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + twentyfourBits.substring(6, 12), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + twentyfourBits.substring(12, 18), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + twentyfourBits.substring(18, 24), 2)));
            }
            else if ((i + 1) < len) {
                String sixteenBits = toBinaryString(buf[i]) +
                    toBinaryString(buf[i + 1]) + "00";
                ret.append(cvt.charAt(Integer.parseInt("00" + sixteenBits.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + sixteenBits.substring(6, 12), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + sixteenBits.substring(12, 18), 2)));
                ret.append(fillchar);
            }
            else {
                String eightBits = toBinaryString(buf[i]) + "0000";
                ret.append(cvt.charAt(Integer.parseInt("00" + eightBits.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + eightBits.substring(6, 12), 2)));
                ret.append(fillchar);
                ret.append(fillchar);
            }
        }

        return ret.toString();
    }

    private String toBinaryString(byte b)
    {
        String ret;

        ret = Integer.toBinaryString(b);
        if (b < 0)
            ret = ret.substring(ret.length() - 8);

        while (ret.length() < 8)
            ret = "0" + ret;

        return ret;
    }

    // Assumption is that string will include any %digit construct
        
    private String expand(String response, Vector elems) {

    int i, k;
    StringBuffer sb = new StringBuffer("");
    int p;
    int q;

        if(elems.size() == 0) return response;  // Nothing Parsed

        // Check for the % first
	    i = 0;
	    p = 0;
	    if((i = response.indexOf(START)) < 0) {
		return response;

        } else {
    	    while(i < response.length() - 1) {
		if(i < 0) {
	            break;
		}

	        // Copy text preceding the %
	        if(p != i) {
		    sb.append(response.substring(p, i));
		}

		// An escaped \% is kept as a literal %
	        if(i != 0 && response.charAt(i - 1) == '\\') {
	            sb.append(response.substring(i, i + 1));
	            p = i + 1;
	            i = response.indexOf(START, p);
	            continue;
                }

		// Get the next character; if it is not a digit
		// then write it and continue with a new search

	        q = skipDigits(response, i + 1);
		if(q == i + 1) {
		    sb.append(response.substring(i, i + 1));
		    p = i + 1;
		    i = response.indexOf(START, p);
		    continue;
	        }

		k = Integer.parseInt(response.substring(i + 1, q));
		if(k <= 0) {
		    sb.append(response.substring(i, i + 1));
		    p = i + 1;
		    i = response.indexOf(START, p);
		    continue;
		}

		// Substitute the parsed element, if there is one

		if(k < elems.size()) {
		    sb.append(elems.elementAt(k));
		}
		p = q;

		// Locate next search

		if((i = q) >= response.length()) {
		    break;
		}		// All done
		i = response.indexOf(START, i);	// Find new start
	    }
        }

	if(p < response.length()) {	/* Write ending */
	    sb.append(response.substring(p));
	}

        return sb.toString();
    }

    // Find the position after the last digit in the sequence starting at 'start'

    private int skipDigits(String s, int start) {
        int i = start;

        while(i < s.length() && Character.isDigit(s.charAt(i))) {
            ++i;
        }
        return i;
    }

    //***************************************
    // HttpRequest using GET or POST
    //***************************************

    // Run get or post based on the method. Will attempt to use 
    // cache (if 'ttl' is positive) using unique key from 'makeString()'

    private String action() {
        String s = "";

	if(method.equalsIgnoreCase("get")) {
	    if(ttl <= 0) {
	        s = doGetPost("get");
            } else {
	        String t = makeString();
     		s = getFromCache(this.method, host, t, ttl, scope);
	        if(s == null) {
		    s = doGetPost("get");
		    putCache(this.method, host, t, scope, s);
	        }
            }

	} else {	// POST
    	    if(ttl <= 0) {
    		s = doGetPost("post");
	    } else {
		String t = makeString();
		s = getFromCache(this.method, host, t, ttl, scope);
		if(s == null) {
		    s = doGetPost("post");
		    putCache(this.method, host, t, scope, s);
		}
	    }
        }
	return s;
    }

    private String doGetPost(String method) {

	// Optionally set timeout

	if(this.timeout > 0) {

            // Use System properties to set timeout

            Properties p = System.getProperties();
            p.put("sun.net.client.defaultConnectTimeout", "" + this.timeout);
            p.put("sun.net.client.defaultReadTimeout", "" + this.timeout);
            System.setProperties(p);
	}

	// Optionally set proxy

	if(this.proxyHost != null && this.proxyPort != null) {
            Properties p = System.getProperties();
            p.put("proxySet", "true");
            p.put("proxyHost", this.proxyHost);
            p.put("proxyPort", this.proxyPort);
            System.setProperties(p);
	}

	// Perform either a get or a post

        if("get".equals(method)) {
    	    return doGet();
        } else {
	    return doPost();
	}
    }

    //***************************************
    // POST Request
    //***************************************

    private String doPost() {
        BufferedReader reply = null;
        PrintWriter request = null;

        URLConnection uc;
        URL url;

        String s = getArguments();
        String urlAddress = this.host;
	StringBuffer sb = new StringBuffer("");

	// Use post -- on failure return an empty string

	try {
	    url = new URL(urlAddress);
	    uc = url.openConnection();

	    // Set special values

            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setUseCaches(false);

            String contentType = "application/x-www-form-urlencoded";
            if (this.encoding != null) {
                contentType = contentType + ";charset=" + this.encoding;
            }
            uc.setRequestProperty("content-type", contentType);

	    // Will set a basic header if available
 	    setBasic(uc);
	    applyTimeout(uc);

	    // Write arguments to output stream and close the writer

 	    request = new PrintWriter(uc.getOutputStream());
	    request.print(s);
	    request.close();
        } catch(Exception e) {			// Failed while writing
            return "";
        }

	// Failed while getting reply

	try {
            reply = new BufferedReader(
               getInputStreamReader(uc.getInputStream(), this.encoding));
            try {
                while ((s = reply.readLine()) != null) {
                    sb.append(s);
                    sb.append(this.NEWLINE);
                }
            } catch (Exception e) {
            }
            reply.close();
        } catch(Exception e) {
            return "";
        }
        return sb.toString();
    }

    //***************************************
    // GET Request
    //***************************************

    private String doGet() {
        BufferedReader reply = null;

        URLConnection uc;
        URL url;

        String s = "";
        String urlAddress = this.host;
	StringBuffer sb = new StringBuffer("");

	// Send the arguments as the query string
	String arguments = getArguments();
	if(arguments.length() > 0) {
	    urlAddress += (urlAddress.indexOf('?') < 0 ? "?" : "&") + arguments;
	}

	// Make the connection, return empty string on failure
	try {
	    url = new URL(urlAddress);

	    // Open Connection
	    uc = url.openConnection();

            // Set some special headers
            uc.setDoInput(true);
            uc.setUseCaches(false);

	    // Will set a basic header if available
	    setBasic(uc);
	    applyTimeout(uc);

        } catch(Exception e) {
            return "";
        }

	// Get the reply, return empty string if failure
	try {
                         
    	    reply = new BufferedReader(
               getInputStreamReader(uc.getInputStream(), this.encoding));

            // Read in whatever was given -- if failure during read
	    // then return whatever was read successfully
                         
            try {
                 while ((s = reply.readLine()) != null) {
                     sb.append(s);
                     sb.append(this.NEWLINE);
                 }
             } catch (Exception io) {
            }
            reply.close();
        } catch(Exception e) {
            return "";
        }
	return sb.toString();
    }

    //***************************************
    // Parse HTTP Reply according to Template
    //***************************************

    private Vector parse(String response) {
	    Vector v = new Vector();

	// Quick exit from bad conditions

	    if(response == null) return v;
            if(response.length() == 0 || template.length() == 0) return v;

	// Start Message Processing

            StringTokenizer st = 
		new StringTokenizer(template, " ," + this.NEWLINE);
            int l;
            String tempLine;				// Result of last parse
	    String save;
	    String el;

	    // If there is only one element, then try to parse it

	    if(!st.hasMoreTokens()) return v;		// There was nothing to parse
            el = st.nextToken();			// First Element
	    if(!st.hasMoreTokens()) {			// Only one element
	       if(el.charAt(0) == '%' && el.length() > 1) {
		  setElement(v, response, 
			getInteger(el));
	       }
	       return v;				// All done
	    }

	    if(el.equalsIgnoreCase("?T")) {		// Skip any tags
		tempLine = skipTags(response);
		save = null;	// No retry: it would start from the same text

	    } else if(el.equalsIgnoreCase("*T")) {	// Look for successive tag
		if((l = response.indexOf("<")) < 0) {
		    return v;   			// Fail
	        } 
		tempLine = skipTags(response.substring(l));
		save = tempLine;

 	    } else if(el.charAt(0) == '%' && el.length() > 1) {
		  setElement(v, response, 
			getInteger(el));
		  return v;

	    } else {				// Simple token
	        if((l = response.indexOf(el)) < 0)
		    return v;			// Token not found

		if((l == response.length() - el.length()))
		    return v;			// Token at end of string

		save = response.substring(l + el.length()).trim();
		tempLine = save;
	    }

        while(st.hasMoreTokens() && tempLine.length() > 0) {
            el = st.nextToken();
	    if(el.equalsIgnoreCase("*T")) {
	      if(tempLine.charAt(0) == '<') {
		 tempLine = skipTags(tempLine);
		 continue;
	      }
	      return parse(save);

	    } else if(el.equalsIgnoreCase("?T")) {
		tempLine = skipTags(tempLine);
		continue;

	    } else if(el.charAt(0) == '%' && el.length() > 1) {
		int index = getInteger(el);
		if(index <= 0) return v;

		// % at end of the template
		if(!st.hasMoreTokens()) {
		    setElement(v, tempLine, index);
		    return v;			// Add New
		}
		el = st.nextToken();		// What is next

	 	if(el.charAt(0) == '%' && el.length() > 1) {
		    return v;			// Illegal 

		} else if(el.equalsIgnoreCase("*T")) {
		    if((l = tempLine.indexOf("<")) < 0) {
			return parse(save);	// Fail!
		    }

		    if(l == 0)
		        setElement(v, "", index);
		    else
		        setElement(v, tempLine.substring(0, l).trim(), index);
		    tempLine = skipTags(tempLine.substring(l).trim());
		    continue;
		
		} else if(el.equalsIgnoreCase("?T")) {
		    l = tempLine.indexOf("<");
		    if(!st.hasMoreTokens()) {
			if(l < 0) {
			    setElement(v, tempLine.trim(), index);
			} else if(l == 0) {
			    setElement(v, "", index);
			} else {
			    setElement(v, tempLine.substring(0, l).trim(), index);
			}
			return v;			// Add New
		    }

		    el = st.nextToken();
		    if(el.equalsIgnoreCase("*T") || el.equalsIgnoreCase("?T")
			    || (el.charAt(0) == '%' && el.length() > 0)) {
			return v;			// Illegal
		    }

		    int end;
		    if((end = tempLine.indexOf(el, l)) < 0) {
			return parse(save);
		    }

		    // Element ends at the first tag, or at the token if there is no tag
		    if(end == 0) {
			setElement(v, "", index);
		    } else {
			setElement(v, tempLine.substring(0, l < 0 ? end : l).trim(), index);
		    }
		    tempLine = 
			tempLine.substring(end + el.length()).trim();
		    continue;

		} else {
		    if((l = tempLine.indexOf(el)) < 0) {
			return parse(save);
		    }

		    if(l == 0) {
			setElement(v, "", index);
		    } else {
			setElement(v, tempLine.substring(0, l).trim(), index);
		    }
		    tempLine = tempLine.substring(l + el.length()).trim();
		    continue;
		}

	    } else {			/* Ordinary token */
		if(!tempLine.startsWith(el)) {
		    return parse(save);
		}
		tempLine = tempLine.substring(el.length()).trim();
	    }
	}
	return v;				// Got What Could
    }

    // Skip HTML tags so that element (tempLine) is moved to an element
    // that is not a tag. Basically if a line starts with a tag, then
    // skip to the next element.

    private String skipTags(String s) {
	String tmp = s;

	while(tmp.startsWith("<")) {
	    while(tmp.length() > 0 && tmp.charAt(0) != '>') {
		tmp = tmp.substring(1).trim();
	    }
 	    if(tmp.startsWith(">")) {
		tmp = tmp.substring(1).trim();
	    }
	}
	return tmp.trim();
    }

    // Consume digits from element of parse string; return -1 on failure

    private int getInteger(String el) {
	int result = -1;

        try {
            result = Integer.parseInt(el.substring(1));
			}
        catch(Exception e) {
	    result = -1; 
        }
	return result;
    }

    // Put index 0,1,2, .... in Vector

    private void setElement(Vector v, Object o, int index) {

	// Populate structure

	int i;
	int k = index + 1 - v.size();
	for(i = 1; i <= k; ++i) {
	    v.addElement("");
	}

	// Put in the appropriate location

	v.setElementAt(o, index);		
    }

    //***************************************
    // Utility methods
    //***************************************

    private String getArguments() {
        if(vArgs == null) {
            return "";
        } else {
            Enumeration en = vArgs.elements();
            String s = "";

            while(en.hasMoreElements()) {
		if(s.length() > 0) s += "&";
                s += en.nextElement() + "=";
                s += URLEncoder.encode((String)en.nextElement());
            }
            return s;
        }
    }

    private String makeString() {

        StringBuffer sb = new StringBuffer("");

	// If no arguments then return singleton
        if(vArgs == null) return "cache";

	// Uppercase names, and keep values
        for(int i = 0; i < vArgs.size(); ++i) {
	    String s = (String)vArgs.elementAt(i);
	    if(i % 2 == 0) {
            	sb.append(s.toUpperCase());
	    } else {
        	sb.append(s);
	    }
        }
        return sb.toString();
    }

    //***************************************
    // Cache Control
    //***************************************

    private static Hashtable getCache = new Hashtable();
    private static Hashtable postCache = new Hashtable();

    private String getFromCache(String method, String host, String arg, 
				int ttl, String scope) {

	// If the scope is 'APPLICATION' then use a static Hashtable

	if(scope.equals("APPLICATION")) {
	    if("GET".equals(method.toUpperCase())) {
		return getFromCacheHash(getCache, host, arg, ttl);
	    } else {	// It must be "POST"
		return getFromCacheHash(postCache, host, arg, ttl);
	    }
	} else {

	    // Cache stored in Hashtable in session

	    // Attempt to get the session, if it is null then
	    // return null

	    HttpSession s = pageContext.getSession();
	    if(s == null) return null;

	    // Get the hashtable for the GET or POST

	    Hashtable h;

	    if("GET".equals(method.toUpperCase())) {
		h = (Hashtable)s.getAttribute(REQUESTGETCACHE);
		if(h == null) return null;
		return getFromCacheHash(h, host, arg, ttl);
	    } else {	// It must be "POST"
		h = (Hashtable)s.getAttribute(REQUESTPUTCACHE);
		if(h == null) return null;
		return getFromCacheHash(h, host, arg, ttl);
	    }
	}
    }

    // An internal method to make things simpler
    // Does not know anything about session versus application scope

    private String getFromCacheHash(Hashtable h, String host, String arg, 
						int ttl) {

	// Get the hashtable for host

	Hashtable cacheResult = (Hashtable)h.get(host);

	// Return "null" if no host present

	if(cacheResult == null) return null;

	Hashtable cacheTable = (Hashtable)cacheResult.get(arg);

        if(cacheTable == null) return null;

        // Check if object has expired

        Long l1 = (Long)cacheTable.get(TIMESTAMP);
        if(l1.longValue() + ttl * 1000 < System.currentTimeMillis()) {
	    cacheResult.remove(arg);
            return null;
        }

        // Return the data from it
        return (String)cacheTable.get(CACHEVALUE);
    }

    private void putCache(String method, String host, String arg, 
					    String scope, String data) {

	// If the scope is 'APPLICATION' then use a static Hashtable

	if(scope.equals("APPLICATION")) {
	    if("GET".equals(method.toUpperCase())) {
		putCacheHash(getCache, host, arg, data);
	    } else {		// It must be "POST"
		putCacheHash(postCache, host, arg, data);
	    }
	} else {

	    // Cache stored in session

	    // Attempt to get the session, if it is null then
	    // can not store

	    HttpSession s = pageContext.getSession();
	    if(s == null) return;

	    // Get the hashtable for the GET or POST

	    Hashtable h;
	    if("GET".equals(method.toUpperCase())) {
		h = (Hashtable)s.getAttribute(REQUESTGETCACHE);
	    if(h == null) {			
		h = new Hashtable();
		    s.setAttribute(REQUESTGETCACHE, h);
		}
		putCacheHash(h, host, arg, data);

	    } else {		// It must be "POST"
		h = (Hashtable)s.getAttribute(REQUESTPUTCACHE);
		if(h == null) {			
		    h = new Hashtable();
		    s.setAttribute(REQUESTPUTCACHE, h);
		}
		putCacheHash(h, host, arg, data);
	    }
	}
    }

    // A method to get past scope issues

    private void putCacheHash(Hashtable h, String host, String arg, 
				                    String data) {

	// Get the hashtable for host

	Hashtable cacheResult = (Hashtable)h.get(host);

	// Create one if needed

	if(cacheResult == null) {			
	    cacheResult = new Hashtable();
	    h.put(host, cacheResult);
	}

	Hashtable cacheTable = new Hashtable();
        cacheTable.put(TIMESTAMP, new Long(System.currentTimeMillis()));
        cacheTable.put(CACHEVALUE, data);
        cacheResult.put(arg, cacheTable);
    }

    // Based on whether an encoding was given, return the input stream reader

    private InputStreamReader getInputStreamReader(
                            InputStream is,
                            String encoding)
	throws UnsupportedEncodingException {

        if(encoding == null) {
            return new InputStreamReader(is);
        }
        return new InputStreamReader(is, encoding);
    }
}
