/*
 * Reads and updates a mail viewer's tables through one JDBC connection: message rows in
 * MailMessages, per-user sort settings in Master, POP server entries in Mail and UID mappings in
 * MessageUidList. Each public method that touches the database first checks that the connection
 * exists and returns a not-connected value otherwise. SQL failures come back as a message string
 * or a sentinel number. calTotalMes must run before getMessageHeadersInBatches, because it fills
 * no_of_messages, which sizes each batch. orderByClause checks the caller-supplied sort column and
 * direction for both the batch listing and the doc-id lookup.
 */
package com.garlevel.MailViewer.login;

import com.garlevel.MailViewer.util.MessageHeaders;
import com.garlevel.MailViewer.util.UtilityFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

public class ValidateLogin{

       private Connection    dbConnect = null;
       /**
        * Doc ids stored as Long, indexed by the 0-based rownum that getMessageHeader receives.
        * getAllDocIds returns this same Vector, so changes made through it are seen here.
        */
       public  Vector   vDocs = new Vector();

       /**
        * Message count for the user last passed to calTotalMes. It stays 0 until then, and
        * getMessageHeadersInBatches uses it as the upper bound of a batch.
        */
       private int  no_of_messages = 0;
       private String  user = null;


       public int getNoOfMessages(){

    	 return(no_of_messages);
       };

       public  Vector getAllDocIds(){

          return(vDocs);

       }

       public Connection getDBConnection(){

           return(dbConnect);

       }

       public boolean connectedToDB(){

           if(dbConnect==null)
               return(false);
           else
               return(true);

       }

       /**
        * Stores the user's MailMessages row count in no_of_messages and returns "1". A failed
        * query returns its message and leaves the previous count in place.
        */
       public String calTotalMes(String username){

         if(dbConnect==null)return("Not connected");
         String tabName="";
         user=username;  //this uses class private variable user;
         user=user.trim();
         String query = new String();
         PreparedStatement st =null;
         ResultSet rs=null;

         try {
           query = "Select COUNT(*) as Total from MailMessages where UserName = ?";
           st = dbConnect.prepareStatement(query);
           st.setString(1, user);
           rs = st.executeQuery();

           // COUNT(*) without grouping yields exactly one row, so the result of next() is not
           // checked.
           rs.next();
           no_of_messages = rs.getInt(1);
           rs.close();
           st.close();
         }
         catch (SQLException se) {
               try{
                if(rs!=null) rs.close();
                if(st!=null) st.close();
               }catch(SQLException err){
               }
               String errMsg="Database query failed::"+se.getMessage();
               return (errMsg);
         }
         catch(NumberFormatException ne) {
               return("DB:numberformat exception");
         }

         return("1");
       }

      /**
       * rownum must be a valid 0-based index into vDocs, because elementAt throws for any other
       * value and only SQLException is caught here. A doc id with no matching row gives a header
       * whose status is "DB:No such record exists" instead of "1".
       */
      public MessageHeaders getMessageHeader(int rownum){
         if(dbConnect==null)
             return(new MessageHeaders("Not connected",0,"","","",0,false,false,""));
         String tabName="";
         boolean rowExists=false;
         MessageHeaders header_obj = null;
         ResultSet rs=null;
         Statement st=null;
         try{
          long docid = ((Long)vDocs.elementAt(rownum)).longValue();
 	  st = dbConnect.createStatement();
  	  rs=st.executeQuery("Select * from MailMessages where Docid =" + docid);
          rowExists=rs.next();
	  if(rowExists){
                String sender = rs.getString("MsgFrom");
                String subject = rs.getString("Subject");
                String date = getDateString(rs.getString("Date_rcvd"));
                boolean flag = rs.getBoolean("Read");
                boolean attachment = rs.getBoolean("Attachments");
                long size = rs.getLong("Size");
	        header_obj = new MessageHeaders("1",docid, sender, subject,date, size, flag, attachment,"");
            }
            if(!rowExists){
                 header_obj = new MessageHeaders("DB:No such record exists", 0, "", "", "", 0, false,false,"");
	    }               
 	    rs.close();
 	    st.close();
         }
         catch (SQLException e) {
               closeQuietly(rs, st);
               header_obj = new MessageHeaders("Database query failed", 0,"","","",0,false,false,"");
         }

         return(header_obj);
       }

       public MessageHeaders[] getMessageHeadersInBatches(String userName , int rownum , int batchsize,String fieldName,String sort){
          if(dbConnect==null){
             MessageHeaders[] header_obj = new MessageHeaders[1];
             header_obj[0] = new MessageHeaders("Not connected", 0,"","","",0,false,false,"");
             return(header_obj);
          }
          String tabName="";
          MessageHeaders[] header_obj = null;
          boolean rowExists=false;
          ResultSet rs=null;
          PreparedStatement st=null;
          int i = 0;
          int j = 0;
          int headerCount = 0;
          // Clamps the batch at the last message. With no_of_messages 23, rownum 21 and batchsize
          // 5, 21+5-1=25 exceeds 23, so headerCount is 23-21+1=3. rownum is expected to stay
          // within 1..no_of_messages+1 so that the size is not negative.
          if(rownum + batchsize - 1 > no_of_messages)
              headerCount = no_of_messages - rownum+1;
          else
              headerCount = batchsize;

          header_obj = new MessageHeaders[headerCount];

          try{
 	      st = dbConnect.prepareStatement("Select * from MailMessages where UserName = ?" + orderByClause(fieldName, sort));
 	      st.setString(1, userName);

  	      rs=st.executeQuery();

	      // The query has no offset, so the loop reads from the first row and skips the first
	      // rownum-1. It stops once headerCount slots are filled; if fewer rows arrive than
	      // no_of_messages promised, the trailing slots stay null.
	      while(rs.next()){
					i++;
					if(i<rownum)continue;
            	                        long docid = rs.getLong("Docid");
					String sender = rs.getString("MsgFrom");
					String subject = rs.getString("Subject");
					String date = getDateString(rs.getString("Date_rcvd"));
					boolean flag = rs.getBoolean("Read");
					boolean attachment = rs.getBoolean("Attachments");
					long size = rs.getLong("Size");
					header_obj[j++] = new MessageHeaders("1",docid, sender, subject,date, size, flag, attachment,"");
					if(j == headerCount)break;
	      }
	      rs.close();
	      st.close();
          }
          catch (SQLException e) {
              try{
                  if(rs!=null) rs.close();
                  if(st!=null) st.close();
              }catch(SQLException SQL_err){
              }
              // On failure the result is a one-element array whose status holds the error, so
              // callers should check element 0's status, not the length alone.
              header_obj = null;
              header_obj = new MessageHeaders[1];
              header_obj[0] = new MessageHeaders("Database query failed", 0,"","","",0,false,false,"");
          }

          return(header_obj);
      }

      /**
       * Builds the Order By suffix from caller text. sort must be empty, asc or desc, in any case.
       * fieldName must match a MailMessages column name, ignoring case; the names come from the
       * metadata of a query that matches no rows. For "subject" and "DESC", with a Subject column,
       * the result is " Order By subject DESC". Any other field or sort word throws SQLException,
       * which the callers report as a failed query.
       */
      private String orderByClause(String fieldName, String sort) throws SQLException {
          String field = (fieldName == null) ? "" : fieldName.trim();
          String order = (sort == null) ? "" : sort.trim();
          if (!(order.equals("") || order.equalsIgnoreCase("asc") || order.equalsIgnoreCase("desc")))
              throw new SQLException("Invalid sort order: " + order);
          Statement st = dbConnect.createStatement();
          try {
              ResultSet rs = st.executeQuery("Select * from MailMessages where 1=0");
              ResultSetMetaData md = rs.getMetaData();
              boolean found = false;
              for (int k = 1; k <= md.getColumnCount() && !found; k++)
                  found = md.getColumnName(k).equalsIgnoreCase(field);
              rs.close();
              if (found)
                  return(" Order By " + field + " " + order);
          } finally {
              // Closes the statement whether the clause is returned or the code goes on to the
              // unknown-field throw.
              st.close();
          }
          throw new SQLException("Invalid sort field: " + field);
      }

      /**
       * Expects the first four tokens, split on spaces and hyphens, to be year, month number, day
       * and time. A value shaped like "YYYY-MM-DD HH:MM:SS" becomes "DD Mon YYYY HH:MM", with the
       * month mapped by getMonth and the time cut to five characters. Fewer tokens or a
       * non-numeric month make this throw.
       */
      private String getDateString(String dateStr){
          StringTokenizer st = new StringTokenizer(dateStr," -");
          String yr = st.nextToken();
          String mth_temp = st.nextToken();
          String dt = st.nextToken();
          String time = st.nextToken();
          if (time.length() > 5)
              time = time.substring(0,5);
          String mth = getMonth(Integer.parseInt(mth_temp));
          return(dt + " " + mth + " " + yr + " " + time);
       }

      /**
       * Any number outside 1..12 matches no case and keeps the default "Jan".
       */
      private String getMonth(int mnth){
         String mth = "Jan";
         switch (mnth){
                 case 1: mth = "Jan"; break;
                 case 2: mth = "Feb"; break;
                 case 3: mth = "Mar"; break;
                 case 4: mth = "Apr"; break;
                 case 5: mth = "May"; break;
                 case 6: mth = "Jun"; break;
                 case 7: mth = "Jul"; break;
                 case 8: mth = "Aug"; break;
    	         case 9: mth = "Sep"; break;
     	         case 10: mth = "Oct"; break;
     	         case 11: mth = "Nov"; break;
     	         case 12: mth = "Dec"; break;
         }
         return(mth);
      }

      /**
       * Returns the docId at 1-based position msgIndex in the order given by fieldName and sort.
       * With the same arguments as getMessageHeadersInBatches, the position lines up with rownum
       * there. -4002 means no connection; -1 covers a failed query or sort check and also an index
       * with no row. The loop reads every row and keeps the match.
       */
      public long getDocIdForMessage(int msgIndex , String userName , String fieldName , String sort){
      ResultSet rs=null;
      PreparedStatement st =null;
      String query="";
      if(dbConnect==null)
         return(-4002);   // -4002 for not connected to DB

      long docId=-1;
         try{
           query = "Select docId from MailMessages where UserName=?" + orderByClause(fieldName, sort);
           st = dbConnect.prepareStatement(query);
           st.setString(1, userName);
           rs = st.executeQuery();
           int count = 0;
           while(rs.next()){
                count++;
		if(count==msgIndex)
                    docId = rs.getLong("docId");
           }
           rs.close();
           st.close();
         } catch (SQLException e) {
               closeQuietly(rs, st);
               return(-1);   // -1 for database query failed
         }
         return(docId);
      }

      /**
       * Appends emailId, SortOn and SortOrder to buffer, separated by '#', so values a, Subject
       * and desc give "a#Subject#desc" for the caller to split.
       */
      public String getUserSettings(String userName,StringBuffer buffer){

         ResultSet rs=null;
         PreparedStatement st =null;
         String query = "";
         if(dbConnect==null)
            return("Not connected");
         try{
           query = "Select emailId,SortOn,SortOrder from Master where UserName=?";
           st = dbConnect.prepareStatement(query);
           st.setString(1, userName.trim());
           rs = st.executeQuery();
           rs.next();
           buffer.append(rs.getString("emailId"));
           buffer.append("#");
           buffer.append(rs.getString("SortOn"));
           buffer.append("#");
           buffer.append(rs.getString("SortOrder"));
           rs.close();
           st.close();
         }
         catch (SQLException e) {
               closeQuietly(rs, st);
               return("Database query failed:" + e.getMessage());
         }

         return("1");

      }

      /**
       * Stores both values trimmed but does not check them here; orderByClause is where a field
       * and order are checked. "1" is returned even when no Master row matches, because the update
       * count is not read.
       */
      public String setSortOptionForUser(String userName, String sortOnField , String sortOrder){
          String query = "";
          if(dbConnect==null)
                   return("Not connected");
          PreparedStatement st = null;
          try{
                query = "Update Master set SortOn=?,SortOrder=? Where UserName=?";
                st = dbConnect.prepareStatement(query);
                st.setString(1, sortOnField.trim());
                st.setString(2, sortOrder.trim());
                st.setString(3, userName.trim());
                st.executeUpdate();
                st.close();
          } catch (SQLException e) {
                           closeQuietly(null, st);
                           return("Database query failed:" + e.getMessage());
          }
          return("1");
      }

      /**
       * The row is deleted only when both the user name and the doc id match, so a doc id held
       * under another user name is left alone. "1" comes back whether or not a row was removed.
       */
      public String deleteRec(String userName, long docid){
         String query = "";
         if(dbConnect==null)
             return("Not connected");
         PreparedStatement st = null;
         try{
	       query = "Delete from MailMessages where username=? and docid=" + docid;
    	       st = dbConnect.prepareStatement(query);
    	       st.setString(1, userName);
               st.executeUpdate();
    	       st.close();
         } catch (SQLException e) {
               closeQuietly(null, st);
               return("Database query failed:" + e.getMessage());
         }
         return("1");
       }

       /**
        * Inserts a new message row, always unread. Single quotes in each text value are doubled so
        * it fits a quoted SQL literal, turning it's into it''s. user, sender, subject and date
        * must be non-empty, or "DB:null parameter encountered" is returned and nothing is written.
        */
       public String updateDatabase(String user, int docid, MessageHeaders mHeader){

         String query = "";
         if(dbConnect==null)
               return("Not connected");

         String from = mHeader.getFromFieldValue();
         String subject = mHeader.getSubjectFieldValue();
         String dt = mHeader.getDateFieldValue();
         long msgSize = mHeader.getSizeFieldValue();
         boolean attach = mHeader.getAttachmentFieldValue();
         if( !(user.equals("") || from.equals("") || subject.equals("") || dt.equals("")))    {
                from = UtilityFunctions.replaceString(from,"'","''");
                subject = UtilityFunctions.replaceString(subject,"'","''");
                user = UtilityFunctions.replaceString(user,"'","''");
                dt = UtilityFunctions.replaceString(dt,"'","''");
                Statement st = null;
                try {
                  st = dbConnect.createStatement();
                  st.executeUpdate("INSERT INTO MailMessages (UserName,DocId,Date_Rcvd,Subject,MsgFrom,Read,Attachments,Size) values ('" + user +"'," + docid + ",'" + dt + "','" + subject + "','" + from + "'," + "false," + attach + "," + msgSize + ")");
                  st.close();
                } catch (SQLException e) {
                      closeQuietly(null, st);
                      return("Database query failed:" + e.getMessage());
                }
         }
         else{
                return("DB:null parameter encountered");
         }
         return("1");
       }

       /**
        * Records the UID that message docId has on server serverNo; single quotes in the UID are
        * doubled before it goes into the literal.
        */
       public String updateDbForMsgList(long serverNo,int docId,String msgUid){
          String query = "";

          if(dbConnect==null)
               return("Not connected");

           msgUid = UtilityFunctions.replaceString(msgUid,"'","''");

           Statement st = null;
           try {
                 st = dbConnect.createStatement();
                 st.executeUpdate("INSERT INTO MessageUidList (ServerNo,DocId,MsgUid) values ("+serverNo+","+docId+",'"+msgUid+"')");
                 st.close();
           } catch (SQLException e) {
             closeQuietly(null, st);
             return("Database query failed:" + e.getMessage());
           }

          return("1");
       }

       /**
        * Removes the UID mapping rows for docId, the ones updateDbForMsgList records.
        */
       public String deleteMsgIdFromDb(long docId){
          String query="";
          if(dbConnect==null)
               return("Not connected");

           Statement st = null;
           try {
                 st = dbConnect.createStatement();
                 st.executeUpdate("Delete * From MessageUidList Where DocId="+docId);
                 st.close();
           } catch (SQLException e) {
             closeQuietly(null, st);
             return("Database query failed:" + e.getMessage());
           }

          return("1");
       }

       /**
        * updateDatabase inserts rows with Read false; this update is what flags a message as read.
        */
       public String markAsRead(long docId){
         String query="";

         if(dbConnect==null)
               return("Not connected");

         Statement st = null;
         try {
                     st = dbConnect.createStatement();
                     st.executeUpdate("Update MailMessages set Read=1 where DocId=" + docId);
                     st.close();
         } catch (SQLException e) {
             closeQuietly(null, st);
             return("Database query failed:" + e.getMessage());
         }
         return("1");
       }

       /**
        * Counts the user's rows in Mail, the same rows getPOPServerInfoForUser lists, narrowed to
        * short. A missing connection and any exception, SQL or not, both return -1.
        */
       public short getNoOfServersForUser(String user){

         String query = "";
         PreparedStatement st =null;
         ResultSet rs=null;
         if(dbConnect==null)
            return(-1);

          int count=0;
          try{
                 st = dbConnect.prepareStatement("SELECT COUNT(*) FROM Mail WHERE UserName = ?");
                 st.setString(1, user);
                 rs = st.executeQuery();
		rs.next();
                short count1 = rs.getShort(1);
                rs.close();
                st.close();
		return(count1);
        }catch(Exception se){
                closeQuietly(rs, st);
			if(se instanceof SQLException){
	                       return(-1);
        	        }
	                return(-1);
	}

	}

       /**
        * Appends one "serverno##serverip##mailid##deletemsgs##newmsgonly" string per Mail row to
        * vec without clearing it. Entries appended before a mid-read failure stay in vec. SQL
        * failures return "Database query failed:" and other exceptions "0:", each followed by the
        * exception message.
        */
       public String getPOPServerInfoForUser(String username,Vector vec){
         ResultSet rs=null;
         PreparedStatement st =null;
         String query = "";
         if(dbConnect==null)
            return("Not connected");
         if(vec==null)
            return("DB:null parameter encountered");

         try{
                 st = dbConnect.prepareStatement("SELECT * FROM Mail WHERE UserName = ?");
                 st.setString(1, username);
                 rs = st.executeQuery();
	         String mailInfo ="";
                 while(rs.next() == true) {
	                 String serverno =  rs.getString("ServerNo");
        	         String serverip = rs.getString("ServerIp");
                	 String mailid =   rs.getString("MailId");
        	         String delmsgs=   rs.getString("DeleteMsgs");
	                 String newmsgsonly= rs.getString("NewMsgOnly");
        	         mailInfo = serverno + "##" + serverip + "##" + mailid + "##" + delmsgs + "##" + newmsgsonly;
                	 vec.addElement(mailInfo);
	         }
        	 rs.close();
	         st.close();
		 return("1");
	} catch(Exception se) {
		closeQuietly(rs, st);
  		if(se instanceof SQLException){
	                return("Database query failed:" + se.getMessage());
        	}
		return("0:" + se.getMessage());
	}


  }

  /** Closes what a failed query left open; rs may be null. */
  private static void closeQuietly(ResultSet rs, Statement st){
       try{
          if(rs!=null) rs.close();
          if(st!=null) st.close();
       }catch(SQLException sql_err){
       }
  }
}
