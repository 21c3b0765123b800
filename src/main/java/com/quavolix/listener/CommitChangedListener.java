/*
 * Contract for being told the new commit id.
 */
package com.quavolix.listener;

public interface CommitChangedListener {
    public void commitChanged(Long commitID);
}
