/*
 * Drains the PDBBulkOperationInfo job queue in one call once PRTExecuteBulkJob, given the
 * request's Duration, returns a value of 0 or more, then empties PDBSchedJob and replies with
 * Status 0. A job row already marked Active = 'Y' is resumed first; otherwise the lowest
 * BulkOperationId is locked, marked active and read back. Each job's Criteria text is parsed
 * according to its OperationType: 1 calls DeleteUser until it stops returning 2, 2 calls
 * PRTChangeFolderVolume and 3 calls PRTChangeFolderOwner. The row is then deleted and committed
 * before the next job is claimed, and any exception is logged and rethrown as a JTSException with
 * a code chosen by its type.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOExecuteBulkOperation extends NGOServerInterface
{
    public String execute(Connection mDbCon, XMLParser mParser, XMLGenerator mGenerator) throws JTSException 
    {
        StringBuffer lOutputXml= new StringBuffer(500);
        int lSid = -1;
        CallableStatement lCstmt = null;
        PreparedStatement lPstmt = null;
        ResultSet lRs = null;
        
        int lOperationType = -1;
        int lObjectIndex = -1;
        String lCriteria = "";
        
        int lEngineIndex = 0;
        String lQuery = null;
        
        Statement stmt = null;
        
        int suserindex = -1;
        int ssessionindex = -1;
        String errorString = null;
        int mErrCode = 0;
        
        try
        {
            // Auto-commit is off, so job work, row marking and queue deletion take effect only at
            // the explicit commits, and the FOR UPDATE locks taken when claiming a job are held
            // until then.
            mDbCon.setAutoCommit(false);

			String lTimeDuration = mParser.getValueOf("Duration");
            // the scheduler's bulk-job service sends no session
            int lUserDBId = mParser.getValueOf("UserDBId").trim().equals("") ? 0 : Integer.parseInt(mParser.getValueOf("UserDBId"));

		
			lCstmt = mDbCon.prepareCall("Select PRTExecuteBulkJob(?)");

			// A blank Duration makes parseInt throw, which is reported as code -1012.
			lCstmt.setInt(1, Integer.parseInt(lTimeDuration.trim()));
			lCstmt.execute();

			// Starting at -1 means an empty result from PRTExecuteBulkJob skips the queue; a value
			// of 0 or more only gates the work and is then overwritten.
			int lSchedulerId = -1;
			lRs = null;

			lRs = lCstmt.getResultSet();

			if(lRs != null)
			{
				if(lRs.next())
				{
					lSchedulerId = lRs.getInt(1);
					lRs.close();
				}
			}

			// One Statement serves every queue query, update and delete; each executeQuery on it
			// replaces the ResultSet kept in lRs.
			stmt = mDbCon.createStatement();
			if(lSchedulerId >=0)
			{			
				// From here lSchedulerId only steers the loop: 89 runs another pass with lRs
				// holding a job row, and 78 ends it. Rows already marked Active = 'Y' are resumed
				// first; isBeforeFirst is true only when that result has rows.
				lSchedulerId = 78;
				lQuery = " SELECT BulkOperationId, Active, LoginUserIndex, OperationType, Criteria, ObjectIndex FROM \tPDBBulkOperationInfo WHERE\tActive = 'Y' ";
                lRs = stmt.executeQuery(lQuery);
                if(lRs.isBeforeFirst())
                {
                    lSchedulerId = 89;
                }
                else
                {
                    // With no active job, the lowest BulkOperationId is locked and marked active;
                    // UPDATE ... RETURNING yields the same six columns, so the loop reads it just
                    // like the active-row query. An empty queue leaves 78 and skips the loop.
                    lQuery = " SELECT BulkOperationId, Active, LoginUserIndex, OperationType, Criteria, ObjectIndex FROM \tPDBBulkOperationInfo ORDER BY BulkOperationId ASC LIMIT 1 FOR UPDATE; ";
                    lRs = stmt.executeQuery(lQuery);
                    if(lRs.next())
                    {
                        lSchedulerId = 89;
                        lQuery = "UPDATE PDBBulkOperationInfo SET Active = 'Y' WHERE BulkOperationId = " + lRs.getInt(1) + " RETURNING BulkOperationId, Active, LoginUserIndex, OperationType, Criteria, ObjectIndex";

                        lRs = stmt.executeQuery(lQuery);
                    }  

                }  

				while(lSchedulerId == 89) //WHILE BEGINS
				{
					if(lRs != null)
					{
						if(lRs.next())  
						{
							int lbulkindex = lRs.getInt(1);
							lSid = 0;

							lOperationType = 0;
							lObjectIndex = 0;
							lCriteria = "";

							lEngineIndex = 0;
							lQuery = "";

							// These per-job Status entries are discarded when lOutputXml is
							// replaced before the reply is built.
							lOutputXml.append(mGenerator.writeValueOf("Status", String.valueOf(lbulkindex)));

							// A negative id adds an error message and runs no operation, but its
							// row is still deleted below.
							if(lbulkindex < 0)
							{
								lOutputXml.append(mGenerator.writeValueOf("Error", JTSDBError.getMessage(lbulkindex)));
							}
							else if(lbulkindex >= 0)
							{
								lSid = lRs.getInt(1);
								String lActive = lRs.getString(2);
								if(lActive != null && lActive.charAt(0) == 'Y')
								{
									lEngineIndex = 0;
								}
								else
								{
									lEngineIndex = 0;
								}
								lRs.getInt(3);
								lOperationType = lRs.getInt(4);
								lCriteria = lRs.getString(5);
								lObjectIndex = lRs.getInt(6);

								// delete user
								if(lOperationType == 1)
								{
									int prevIndex = -1;
									int lFlagIndex = -1;

									char lTransferDocFlag;
									int lNameLen = -1;
									char lSuperiorFlag;
									int lSuperior = -1;

									//like TransferSysDocsFlag=Y,NameLength=1,SuperiorFlag=Y,Superior=10
									if(lCriteria.indexOf("TransferSysDocsFlag=")>=0)
									{
										// Each key is cut off once it has been read, so the
										// remaining text starts with a comma, which is why the
										// later checks use indexOf > 0. For the example above, '='
										// at 19 and ',' at 21 give the flag 'Y' and leave
										// ",NameLength=1,SuperiorFlag=Y,Superior=10"; NameLength
										// reads "1" between 11 and 13; SuperiorFlag reads 'Y' and
										// leaves ",Superior=10"; Superior takes all the text after
										// '=' as 10, so it must come last.
										prevIndex = lCriteria.indexOf('=');
										lFlagIndex= lCriteria.indexOf(",");
										lTransferDocFlag = lCriteria.substring(prevIndex + 1,lFlagIndex).charAt(0);
									}
									else
									{
										// Without TransferSysDocsFlag the flag stays 0, which is
										// later bound as NULL, and a comma is prepended so the
										// next key still sits above index 0.
										lTransferDocFlag = 0;
										lCriteria = "," + lCriteria;
										lFlagIndex = 0;
									}
									lCriteria = lCriteria.substring(lFlagIndex);

									if(lCriteria.indexOf("NameLength=")>0)
									{
										prevIndex = lCriteria.indexOf("=");
										lFlagIndex= lCriteria.indexOf(",", prevIndex);
										lNameLen = Integer.parseInt(lCriteria.substring(prevIndex + 1,lFlagIndex));
									}
									lCriteria = lCriteria.substring(lFlagIndex);

									if(lCriteria.indexOf("SuperiorFlag=")>0)
									{
										prevIndex = lCriteria.indexOf("=");
										lFlagIndex= lCriteria.indexOf(",", prevIndex);
										lSuperiorFlag = lCriteria.substring(prevIndex + 1,lFlagIndex).charAt(0);
										
										
									}
									else
									{
										lSuperiorFlag = 0;
									}
									lCriteria = lCriteria.substring(lFlagIndex);

									lFlagIndex = lCriteria.indexOf("Superior=");
									if(lFlagIndex>0)
									{
										prevIndex = lCriteria.indexOf("=");
										lFlagIndex= lCriteria.indexOf(",");
										lSuperior = Integer.parseInt(lCriteria.substring(prevIndex + 1));
									}
									else
									{
										lSuperior = -1;
									}

									int lCheckUserStatus = 0;
									// Starting at 2 makes the DeleteUser loop run at least once.
									lCheckUserStatus = 2; 

									// PRTCheckUser returns a Char255-separated string; its first
									// token is skipped, and the next two become the user and
									// session indexes passed as DeleteUser's first and eighth
									// arguments. An empty string leaves both at -1.
									lQuery = "SELECT PRTCheckUser(?,?)";
									if (lPstmt != null) lPstmt.close();
									lPstmt = mDbCon.prepareStatement(lQuery);
									lPstmt.setInt(1, lUserDBId);
									lPstmt.setString(2, DatabaseTransactionServer.hostName);
									lPstmt.execute();
									lRs = lPstmt.getResultSet();
									if(lRs != null)
									{
										if(lRs.next())
										{
											String str = lRs.getString(1);
											lRs.close();
											if (!str.equals("")) 
	                                        {
	                                            StringTokenizer stok = new StringTokenizer(str, JTSConstant.Char255);
	                                            Integer.parseInt(stok.nextToken().trim());
	                                            suserindex = Integer.parseInt(stok.nextToken().trim());
	                                            ssessionindex= Integer.parseInt(stok.nextToken().trim());
	                                        }
                                    	}
									}
									 
									
									// repeat while DeleteUser reports 2
									while(lCheckUserStatus == 2)
									{
										// Each call is committed before the status is checked
										// again, so the work of earlier passes persists if a later
										// pass fails. Absent criteria are bound as NULL: an object
										// index or name length of 0 or less, a flag of 0, or a
										// superior of -1.
										lQuery = "Select DeleteUser(?,?,?,?,?,?,?,?)";
										if (lCstmt != null) lCstmt.close();
										lCstmt = mDbCon.prepareCall(lQuery);
										lCstmt.setInt(1,suserindex);

										if(lObjectIndex > 0)
										{
											lCstmt.setInt(2,lObjectIndex);
										}
										else
										{
											lCstmt.setNull(2,Types.INTEGER);
										}

										if(lTransferDocFlag != 0)
										{
											lCstmt.setString(3,String.valueOf(lTransferDocFlag));
										}
										else 
										{
											lCstmt.setNull(3,Types.CHAR);
										}

										if(lNameLen > 0)
										{
											lCstmt.setInt(4,lNameLen);
										}
										else
										{
											lCstmt.setNull(4,Types.INTEGER);
										}

										if(lSuperior != -1)
										{
											lCstmt.setInt(5,lSuperior);
										}
										else
										{
											lCstmt.setNull(5,Types.INTEGER);
										}

										if(lSuperiorFlag == 0)
										{
											lCstmt.setNull(6,Types.CHAR);
										}
										else
										{
											lCstmt.setString(6,String.valueOf(lSuperiorFlag));
										}

										lCstmt.setString(7,"N");
										lCstmt.setInt(8,ssessionindex);

										lCstmt.execute();

										lRs = lCstmt.getResultSet();

										String str2 = " ";
										if(lRs != null)
										{
											if(lRs.next())
											{
												
												String str = lRs.getString(1);
												lRs.close();
												// A non-numeric result throws NumberFormatException,
												// which is reported as -1012.
												lCheckUserStatus= Integer.parseInt(str);
											}	
										}
										mDbCon.commit();

										
									}

									mDbCon.commit();

								}
								// change folder volume
								else if(lOperationType == 2)
								{
									// The whole Criteria text is parsed as the fourth argument; an
									// explicit commit follows only when the returned status is 0
									// or more.
									lQuery = "Select PRTChangeFolderVolume(?,?,?,?,?)";
									if (lPstmt != null) lPstmt.close();
									lPstmt = mDbCon.prepareStatement(lQuery);
									lPstmt.setInt(1, lUserDBId);
									lPstmt.setString(2, DatabaseTransactionServer.hostName);
									lPstmt.setInt(3, lObjectIndex);
									lPstmt.setInt(4, Integer.parseInt(lCriteria));
									lPstmt.setString(5, "Y");
									lPstmt.execute();
									lRs = lPstmt.getResultSet();
									int status = -1;
									if(lRs != null)
									{
										if(lRs.next())
										{
											status = lRs.getInt(1);
											lRs.close();
										}	
									}
									if(status >= 0)
									{
										mDbCon.commit();
									}
								}
								// change folder owner
								else if(lOperationType == 3)
								{	
									// Keys are read in the order FolderIndex, NewOwner, OldOwner,
									// OwnerInheritanceFlag, using the same cut-after-each-key
									// method:
									// "FolderIndex=5,NewOwner=7,OldOwner=3,OwnerInheritanceFlag=Y"
									// reads 5 and leaves ",NewOwner=7,...", then reads 7 and 3,
									// and the flag takes the first character after the last '=',
									// 'Y'. Missing keys keep -1, or 0 for the flag, and are bound
									// as those values rather than as NULL.
									int lFolderIndex = -1;
									int lNewOwner = -1;
									int lOldOwner = -1;
									char lOwnerInheritanceFlag = 0;

									int prevIndex = -1;
									int iIndex = -1;

									if(lCriteria.indexOf("FolderIndex=") >= 0)
									{
										prevIndex = lCriteria.indexOf("=");
										iIndex= lCriteria.indexOf(",");
										lFolderIndex = Integer.parseInt(lCriteria.substring(prevIndex + 1,iIndex));
									}
									lCriteria = lCriteria.substring(iIndex);

									if(lCriteria.indexOf("NewOwner=") > 0)
									{
										prevIndex = lCriteria.indexOf("=");
										iIndex= lCriteria.indexOf(",", prevIndex);
										lNewOwner = Integer.parseInt(lCriteria.substring(prevIndex + 1,iIndex));
									}
									lCriteria = lCriteria.substring(iIndex);

									if(lCriteria.indexOf("OldOwner=") > 0)
									{
										prevIndex = lCriteria.indexOf("=");
										iIndex= lCriteria.indexOf(",", prevIndex);
										lOldOwner = Integer.parseInt(lCriteria.substring(prevIndex + 1,iIndex));
									}
									lCriteria = lCriteria.substring(iIndex);

									if(lCriteria.indexOf("OwnerInheritanceFlag=") > 0)
									{
										prevIndex = lCriteria.indexOf("=");
										iIndex= lCriteria.indexOf(",");
										lOwnerInheritanceFlag = lCriteria.substring(prevIndex + 1).charAt(0);
									}

									lQuery = "Select PRTChangeFolderOwner(?,?,?,?,?,?,?)";
									if (lPstmt != null) lPstmt.close();
									lPstmt = mDbCon.prepareStatement(lQuery);
									lPstmt.setInt(1, lUserDBId);
									lPstmt.setString(2, DatabaseTransactionServer.hostName);
									lPstmt.setInt(3, lFolderIndex);
									lPstmt.setInt(4, lNewOwner);
									lPstmt.setInt(5, lOldOwner);
									lPstmt.setString(6, String.valueOf(lOwnerInheritanceFlag));
									lPstmt.setString(7, "Y");
									lPstmt.execute();
									lRs = lPstmt.getResultSet();
									int status = -1;
									if(lRs != null)
									{
										if(lRs.next())
										{
											status = lRs.getInt(1);
											lRs.close();
										}	
									}
									if(status >= 0)
									{
										mDbCon.commit();
									}
								}
							}

							// The job row is deleted and committed once the operation returns,
							// whatever status the operation reported; the commit also releases the
							// row lock.
							lQuery = " DELETE FROM PDBBulkOperationInfo WHERE BulkOperationId = " + lSid;
							stmt.executeUpdate(lQuery);
							mDbCon.commit();

							lRs.close();

							// The next job is claimed the same way: the lowest remaining id is
							// locked and marked active, and its RETURNING row becomes lRs; an
							// empty queue sets 78.
							lQuery = " SELECT BulkOperationId, Active, LoginUserIndex, OperationType, Criteria, ObjectIndex " +
									 "FROM \tPDBBulkOperationInfo " +
									 "ORDER BY BulkOperationId ASC " +
									 "LIMIT 1 " +
									 "FOR UPDATE; "; 
							lRs = stmt.executeQuery(lQuery);
							//If a Job Exists
							if(lRs.next())
							{
								lQuery = "UPDATE PDBBulkOperationInfo " +
												"SET Active = 'Y' " +
												"WHERE BulkOperationId = " + lRs.getInt(1) +
												" RETURNING BulkOperationId, Active, LoginUserIndex, OperationType, Criteria, ObjectIndex";
								
								lRs = stmt.executeQuery(lQuery);
							}
							else
							{
								lSchedulerId = 78;
							}  
						}
						else
							lSchedulerId = 78;
					}
						
				}//WHILE ENDS
			}

					int lPendingCases = 0;
					// PDBSchedJob is emptied on every run that reaches this point, even when
					// PRTExecuteBulkJob returned a negative value and no job ran.
					lQuery = " DELETE FROM PDBSchedJob";

					stmt.executeUpdate(lQuery);
					mDbCon.commit();

					// The reply holds only Status 0, since lPendingCases is never changed.
					lOutputXml = new StringBuffer(500);

					lOutputXml.append(mGenerator.createOutputFile("NGOExecuteBulkOperation"));
					lOutputXml.append(mGenerator.writeValueOf("Status", String.valueOf(lPendingCases)));
					lOutputXml.append(mGenerator.closeOutputFile("NGOExecuteBulkOperation"));

			}

			catch (SQLException e) 
			{
				// Each catch records a code by exception type: -1003 for SQL errors with the
				// driver's message, -1012 for bad numbers, -1001 for null references and -1000
				// otherwise; the finally block turns a non-zero code into a JTSException.
				DatabaseTransactionServer.errorlog.debug("", e);
				mErrCode = -1003;
				errorString = e.getMessage();
			} 
			catch (NumberFormatException e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mErrCode = -1012;
			}
			catch (NullPointerException e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mErrCode = -1001;
			} 
			catch (Exception e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mErrCode = -1000;
				errorString = e.toString();
			} 
			catch (Error e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mErrCode = -1000;
				errorString = e.toString();
			} 
			finally 
			{
				try 
				{
					// Close failures are ignored so they cannot replace the recorded error; both
					// branches throw the same exception, whose appended text is null for number
					// and null-reference failures.
					if (lCstmt != null) 				lCstmt.close();
					
					if (lPstmt != null) lPstmt.close();
					if (lRs != null) lRs.close();
					if (stmt != null) stmt.close();
				} 
				catch (Exception e) {
					
				}
				if(mErrCode != 0)
				{
					if(mErrCode == -1003)
                       throw new JTSException(mErrCode, "NGOExecuteBulkOperation : "+ errorString);
                    else
                       throw new JTSException(mErrCode, "NGOExecuteBulkOperation : "+ errorString);
				}
			}

        return lOutputXml.toString();
    }
}
