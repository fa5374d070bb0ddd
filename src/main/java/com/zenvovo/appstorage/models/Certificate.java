/*
 * Maps a Certificates row that holds a certificate id and raw bytes, tied to a token by its id in
 * the non-null token_id column.
 */
package com.zenvovo.appstorage.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Certificates")
public class Certificate {
    public static final String FK_TOKEN_FIELD = "token_id";
    @DatabaseField(columnName = "certId")
    private String certId;

    @DatabaseField(canBeNull = false, columnName = FK_TOKEN_FIELD)
    private int tokenId;

    @DatabaseField(columnName = "certificateData", dataType = DataType.BYTE_ARRAY)
    private byte[] certificateData;

    //For OrmLite hydration
    public Certificate() {

    }

    public Certificate(String certId, byte[] certificateData, BaseToken token) {
        this.certId = certId;
        this.certificateData = certificateData;
        // Only the token's id is copied, so a token that has never been saved gives 0 here.
        this.tokenId = token.getID();
    }

    public byte[] getCertificateData() {
        return certificateData;
    }
}
