<%@ page contentType="text/html;charset=UTF-8" %>
<p>Hello <%= request.getParameter("name") %></p>
done
