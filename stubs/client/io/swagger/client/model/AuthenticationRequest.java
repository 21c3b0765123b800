// Replaces the schema service's generated client: the JSON model AuthenticationRequest.
package io.swagger.client.model;

import lombok.Data;

@Data
public class AuthenticationRequest {
    private String username;
    private String password;
}
