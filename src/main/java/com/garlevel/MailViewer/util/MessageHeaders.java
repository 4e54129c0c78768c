/*
 * Holds the header values of one mail message: status, document id, sender, subject, recipients,
 * date, size, read state and whether it has attachments. The full constructor sets every field
 * except To, which only setToFieldValue fills. Status, document id and read state have no setters,
 * so they stay as constructed.
 */
package com.garlevel.MailViewer.util;

public class MessageHeaders
{

    private String sStatus;
    private long   lDocId;
    /**
     * Text headers start as null until the constructor or a setter assigns them; the no-argument
     * constructor also leaves status null, id and size zero and both flags false.
     */
    private String sFrom            = null;
    private String sSubject         = null;
    private String sTo          = null;
    private String sCc          = null;
    private String sDate            = null;
    private long   lSize;
    private boolean  bRead;
    private boolean  bAttachments = false;

    public MessageHeaders ()  { super(); }
    /**
     * Cc comes last, after the attachment flag, so arguments do not follow the field order.
     */
    public MessageHeaders (String sStatus, long lDocId, String sFrom,
        String sSubject, String sDate, long lSize, boolean bRead, boolean bAttach, String sCc)
    {
        this.sStatus        = sStatus;
        this.lDocId         = lDocId;
        this.sFrom          = sFrom;
        this.sSubject       = sSubject;
        this.sDate          = sDate;
        this.lSize      = lSize;
        this.bRead      = bRead;
        this.bAttachments       = bAttach;
        this.sCc            = sCc;
    }
    public void setAttachmentFieldValue(boolean  nAttch)
    { this.bAttachments = nAttch;}

    public void setToFieldValue(String toField)
    { this.sTo = toField;  }

    public void setSizeFieldValue(long lSize)
    { this.lSize = lSize;  }

    public void setSubjectFieldValue(String subjectField)
    { this.sSubject = subjectField;  }

    public void setFromFieldValue(String fromfield)
    { this.sFrom = fromfield;  }

    public void setDateFieldValue(String datefield)
    { this.sDate = datefield;  }

    public void setCcFieldValue(String ccField)
    { this.sCc = ccField;  }

    public String getStatus()
    { return this.sStatus;        }

    public long getDocId()
    { return this.lDocId;   }

    public boolean getAttachmentFieldValue()
    { return this.bAttachments;  }

    public long getSizeFieldValue()
    { return this.lSize;  }

    public String getSubjectFieldValue()
    { return this.sSubject;  }

    public String getFromFieldValue()
    { return this.sFrom;  }

    public String getDateFieldValue()
    { return this.sDate;  }

    public String getCcFieldValue()
    { return this.sCc;  }

    public boolean isRead()
    { return this.bRead;  }


}
