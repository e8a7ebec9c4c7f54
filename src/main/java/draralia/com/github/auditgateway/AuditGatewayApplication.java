/*
 * Starts the Spring Boot application, building its context by auto-configuration and component
 * scanning from this package.
 */
package draralia.com.github.auditgateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AuditGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(AuditGatewayApplication.class, args);
    }
}
