package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.config.server.EnableConfigServer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-ins for the example: the Spring Cloud Config Server (native profile, stubs/config), and a plain stand-in
 * for the sign-in service's user-info endpoint, which answers the user whose token arrives in the context-id
 * header from the file named by stubs.users.
 */
@SpringBootApplication
@EnableConfigServer
@RestController
public class StubsApplication {
    @Value("${stubs.users}")
    private String usersFile;

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }

    @GetMapping("/auth/oauth/userinfo")
    public ResponseEntity<String> userInfo(
            @RequestHeader(name = "com.jalritor.cloud.context.cloudcontext.context_id_key", required = false) String token)
            throws IOException {
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        String user = token == null ? null : users.getProperty(token);
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(user);
    }
}
