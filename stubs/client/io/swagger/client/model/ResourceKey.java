// Replaces the schema service's generated client: the JSON model ResourceKey.
package io.swagger.client.model;

import java.util.List;

import lombok.Data;

@Data
public class ResourceKey {
    private List<String> colocation;
    private List<String> prefix;
    private List<Sort> sort;

    public ResourceKey colocation(List<String> colocation) {
        this.colocation = colocation;
        return this;
    }

    public ResourceKey prefix(List<String> prefix) {
        this.prefix = prefix;
        return this;
    }

    public ResourceKey sort(List<Sort> sort) {
        this.sort = sort;
        return this;
    }
}
