<%-- Authorization decisions of another user: the user to query goes to AuthorizationServlet as the userIdToQuery request attribute. --%>
<% request.setAttribute("userIdToQuery", request.getParameter("user")); %><jsp:forward page="/authorization/decisions"/>
