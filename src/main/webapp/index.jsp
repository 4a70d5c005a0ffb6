<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="r" uri="urn:com.cj.request" %>
<html><body>
<h1>Example of the request tags</h1>
<r:request host="http://localhost:${pageContext.request.localPort}${pageContext.request.contextPath}/sample.html"
           template="City: *T %1 *T Temperature: %2 C" ttl="60">
<p>Fetched sample.html: it is %2 degrees in %1.</p>
<p>Element 1 from the get tag: <r:get num="1"/></p>
</r:request>
</body></html>
