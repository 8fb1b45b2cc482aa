/*
 * Serializable record of an authenticated session's account data: the session key, email,
 * capability flags, remaining quotas and membership details, all exposed as public fields that
 * callers set and read directly.
 */
package welvovan.Data;

import java.io.Serializable;

public class APIAuthInfo implements Serializable
{
    /**
     * Fixed so that serialized copies stay readable after changes to the field list.
     */
    private static final long serialVersionUID = 7419991491081487187L;
    public String session_key;
    public String email;
    public boolean capable_download;
    public boolean capable_upload;
    public boolean capable_folders;
    public boolean capable_files;
    public long diskspace_left;
    public long bandwidth_left;
    public long chat_ready;
    public long membership_ends;
    public String membership_type;
}
