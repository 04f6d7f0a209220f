/*
 * ORMLite-mapped row of the storage table. It holds a key and its value and, for downloads, the
 * source url, a status, and the content type and encoding the server reported. toMap is the only
 * read path for some fields.
 */
package com.alvitia.sp.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地存储的一条记录：键值，以及可选的下载内容
 */
@DatabaseTable(tableName = "storage")
public class StorageModel {
    /**
     * Assigned by the database when the row is inserted; it stays 0 on a new object until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The column name is given explicitly; the other annotated fields use their field names.
     */
    @DatabaseField(columnName = "key")
    private String key;
    @DatabaseField
    private String value;
    @DatabaseField
    private String url;
    /**
     * The tests expect values such as loading, waiting, complete and error.
     */
    @DatabaseField
    private String status;
    @DatabaseField
    private String encoding;
    @DatabaseField
    private String mimeType;
    /**
     * 下载文件的 base64 内容，不存库
     */
    private String base64Content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * value has no getter, so toMap is the only way to read it back.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setBase64Content(String base64Content) {
        this.base64Content = base64Content;
    }

    /**
     * base64Content is never stored in the table, so it is non-null only if it was set on this
     * instance; otherwise its key maps to null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("key", key);
        map.put("value", value);
        map.put("url", url);
        map.put("status", status);
        map.put("encoding", encoding);
        map.put("mimeType", mimeType);
        map.put("base64Content", base64Content);
        return map;
    }
}
