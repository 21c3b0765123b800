// Replaces the schema service's generated client: the JSON model CommitLog.
package io.swagger.client.model;

import lombok.Data;

@Data
public class CommitLog {
    private Long commitId;
    private boolean workingCommit;
}
