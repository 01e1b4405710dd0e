/*
 * Serves GET /user as plain text for the caller's context. When CloudContextUtil finds no
 * logged-in user, it answers 401 with a short message. Otherwise it prints the username, user id,
 * region code and the example.greeting property from AppProperties, one name=value pair per line.
 */
package com.jalritor.cloud.example;

import com.jalritor.cloud.app.common.context.CloudContextUtil;
import com.jalritor.cloud.config.AppProperties;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers, for the request's context id, the current user, the region code and a property from the config server.
 */
@WebServlet("/user")
public class ContextServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        String username = CloudContextUtil.getUsername();
        // A null username is taken as not logged in; returning here means no user lines are
        // written after the 401 status.
        if (username == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().println("not logged in");
            return;
        }
        response.getWriter().println("username=" + username);
        response.getWriter().println("userId=" + CloudContextUtil.getUserId());
        response.getWriter().println("rgcode=" + CloudContextUtil.getRgCode());
        response.getWriter().println("example.greeting=" + AppProperties.getProperty("example.greeting"));
    }
}
