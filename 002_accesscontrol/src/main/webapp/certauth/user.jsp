<%-- The authenticated user and the login details the authenticator put on the principal. --%>
user=${pageContext.request.remoteUser}
previousAuthTime=${pageContext.request.userPrincipal.previousAuthTime}
failedClientIP=${pageContext.request.userPrincipal.failedClientIP}
failedAuthAttempt=${pageContext.request.userPrincipal.failedAuthAttempt}
