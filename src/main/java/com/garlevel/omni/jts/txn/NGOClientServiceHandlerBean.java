/*
 * Handles one XML request per call. It reads the Option and CabinetName values, may replace a
 * cabinet of type "R" with the name CheckArchiveTxn returns, gets a database connection, and runs
 * a transaction bean found by JNDI lookup and cached in a static Hashtable keyed by lookup name.
 * With no connection, a few options are served by a connectionless bean instead; otherwise an
 * optional hook class runs before and after the transaction. Each failure becomes an XML reply
 * with Status and Error elements, and the finally block closes the connection, logs timing and
 * returns the reply.
 */
package com.garlevel.omni.jts.txn;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.CheckArchiveTxn;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.HookHandler;
import com.garlevel.omni.jts.srvr.HookImplementer;
import com.garlevel.omni.jts.srvr.NGDBConnection;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.local.NGOTransactionFreeLocal;
import com.garlevel.omni.jts.txn.local.NGOTransactionFreeLocalHome;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
* Contains the methods to support the logic of executing transaction
*/
public class NGOClientServiceHandlerBean extends NGOServerInterface  {

	/**
	 * Set only by isTransactionFreeCall and read right after it in execute to pick the
	 * connectionless action, so its value is that of the most recent check.
	 */
	private int methodId = 0;
	private static ServerProperty srvrProp ;
	/**
	 * Cache of home objects keyed by their full JNDI name; entries are added on first lookup and
	 * reused by later requests.
	 */
	private static Hashtable TransactionHomes = null;
	private static int errorLogSize;
	/**
	 * Lets only the first request after class load clear connection entries.
	 */
	private static boolean isConnDeleted = false;
	private static com.garlevel.omni.jts.srvr.HookImplementer hookInstance;	

	static {
		// Runs once at class load; exceptions are only logged, so the static fields set after a
		// failing step keep their defaults and later use of them ends in execute's catch blocks.
		try {
			new DatabaseTransactionServer().init();
			srvrProp = ServerProperty.getReference();
			TransactionHomes = new Hashtable(260);
			hookInstance = HookImplementer.getInstance();
		} catch (NamingException e) {
			DatabaseTransactionServer.errorlog.debug("",e);			
		}
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);			
		}
	}

	public NGOClientServiceHandlerBean() {
		super();
	}
/**
* This method parses the input XML and then executes the respective
* transaction, wrapped by the configured pre and post hooks.
*
* @param inputXML the request XML
* @return the response XML
*/

	public String execute(String inputXML) {

		Object operationHome = null;
		Object operationRemote = null ;
		String option = null;
		String outputData = new String();
		Object inputParser = null;
		HookHandler hookHandler = null;
		Connection dbConn = null;
		long trStartTime = 0;
		long trExecTime = 0;
		int trStatus = 0;
		Transaction trRemoteRef = null;
		Object connProp = null;
		XMLGenerator xmlGenerator = new XMLGenerator();
		String clientID = null;
		Object trHomeRef = null;
		String cabinetName = null;
		String dbType = null;
		Object hookCallConn=null;
		long txnHandleBeginTime = 0L;
		long txnHandleEndTime = 0L;


		try {

			XMLParser xmlParser = new XMLParser(inputXML);
			// An absent Option comes back as "", which the check below answers with status -1010.
			option = xmlParser.getValueOf("Option", "", false);
			// Timing starts after parsing, so the total time measured in the finally block
			// excludes the parse.
			trStartTime = System.currentTimeMillis();

			if (!isConnDeleted) {
				DatabaseTransactionServer.deleteConnEntries();
				isConnDeleted = true;
			}

			if (DatabaseTransactionServer.xmlLog
					.isDebugEnabled()) {
				// Logs the request when XML debug logging is on; the matching reply is logged at
				// the end of the finally block.
				DatabaseTransactionServer.writeLog('X',
						clientID, option, inputXML, "", null, null, null,null);
			}

			cabinetName = xmlParser.getValueOf("CabinetName", "", true);
			Object archiveMethod = null;
			Object archiveHome = null;
			Object archiveRemote = null ;

			if ("".equals(option)) {
				trStatus = -1010;
				outputData = generalError(option, cabinetName, xmlGenerator, trStatus, new JTSSQLError(trStatus + "").getMessage());
				writeErrorXMLLog(inputXML);

				DatabaseTransactionServer.errorlog.debug(outputData);
				return outputData;

			} else {
				// Only cabinets of type "R" (any case) are rerouted, and the parsed XML is updated
				// too so the transaction bean reads the new name.
				if (!cabinetName.equals("") && srvrProp.getCabinetType(cabinetName).equalsIgnoreCase("R")) {
					String archiveCabinet = CheckArchiveTxn.getNewCabinetName(cabinetName, option);
					if(!archiveCabinet.equalsIgnoreCase(cabinetName)) {
						cabinetName = archiveCabinet;
						xmlParser.changeValue("CabinetName", cabinetName);
					}
				}
				// A null connection leads either to a connectionless option or to the -1011
				// "Cabinet not found" reply.
				dbConn = NGDBConnection.getDBConnection(cabinetName, option);
				if (dbConn == null) {
					// isTransactionFreeCall sets methodId as a side effect. NGOCloseConnection
					// (-1) yields a null reply, NGOGetBinaryDataFromFile (3) yields -1012 "Not
					// Implemented.", and methodIds 1, 2 and 4 go to the connectionless bean.
					if (isTransactionFreeCall(option)) {
						if (methodId == -1)
							outputData = null;
						else if (methodId == 3) {
							xmlParser.getValueOf("AbsoluteFileName");
							outputData = generalError(option, cabinetName, xmlGenerator, -1012, "Not Implemented.");
							writeErrorXMLLog(inputXML);
							DatabaseTransactionServer.errorlog.debug(outputData);

						} else {
							// The connectionless home is cached in the same map as transaction
							// homes, under its own JNDI name.
							String transactionFreeString = "java:comp/env/com.garlevel.omni.jts.txn.local.NGOTransactionFreeLocalHome";
								NGOTransactionFreeLocalHome transactionFreeHome = (NGOTransactionFreeLocalHome) TransactionHomes.get(transactionFreeString);
								NGOTransactionFreeLocal transactionFreeLocal = null;
								if (transactionFreeHome == null) {
									Context initial = null;
									try {
										// On success the context is closed and nulled, so the
										// finally block closes it only when the lookup threw.
										initial = new InitialContext();
										operationHome = initial.lookup(transactionFreeString);
										initial.close();
										initial = null;
										transactionFreeHome = (NGOTransactionFreeLocalHome) operationHome;
										TransactionHomes.put(transactionFreeString, transactionFreeHome);
									} finally {
										try {
											if (initial != null) {
												initial.close();
												operationHome = null;
											}
										} catch (Exception e) {
										}
									}

								}
								try {
									// A new bean is created per request and removed afterwards;
									// removal errors are ignored so they cannot replace the reply.
									transactionFreeLocal = transactionFreeHome.create();
									outputData = transactionFreeLocal.execute(methodId, xmlParser, xmlGenerator);
								} finally {
									try {
										if (transactionFreeLocal != null)
											transactionFreeLocal.remove();
									} catch (Exception e) {
									}
								}
						}
					} else {
						trStatus = -1011;
						outputData = generalError(option, cabinetName, xmlGenerator, -1011, "Cabinet : " + cabinetName + " Not Found");
						writeErrorXMLLog(inputXML);
						DatabaseTransactionServer.errorlog.debug(outputData);
						return outputData;
					}
				} else {
					// The database type becomes one segment of the JNDI name built below.
					dbType = srvrProp.getDatabaseType(cabinetName);
					try {
						// The first three characters of the option are replaced by "HOOK":
						// "NGOGetDocument" becomes "HOOKGetDocument", checked in hook settings as
						// "hookgetdocument"; any value but "false" loads
						// com.garlevel.omni.jts.hook.HOOKGetDocument. An option under three
						// characters throws here and simply runs without a hook.
						String hookClassName = "HOOK" + option.substring(3);
						if( hookInstance.isInitialized( ) && !(hookInstance.getValue(hookClassName.toLowerCase()).equalsIgnoreCase("false"))) { 

							hookClassName = "com.garlevel.omni.jts.hook." + hookClassName;
							hookHandler = (HookHandler) Class.forName(hookClassName).newInstance();
						}
					} catch(Exception error) {
						hookHandler = null;
					} catch(Error error) {
						hookHandler = null;
					}
					if (hookHandler != null) {
						// The pre-hook may rewrite the request; a nonzero hook status skips the
						// transaction and replies with the hook's message, otherwise the parser is
						// reloaded with the rewritten XML.
						inputXML = hookHandler.executePre(inputXML, dbConn);

						trStatus = hookHandler.hookObject.getStatus( );
						if (trStatus != 0)
							outputData = generalError(option, cabinetName, xmlGenerator, trStatus, hookHandler.hookObject.getMessage( ));
						else
							xmlParser.setInputXML(inputXML);
					}
					if (trStatus == 0) {
						String operationName = new String();
						// For dbType D and option "NGOGetDocument" this gives
						// "java:comp/env/com.garlevel.omni.jts.txn.local.D.NGOGETDOCUMENTLOCALHOME";
						// Locale.ENGLISH keeps the upper-casing the same whatever the default
						// locale.
						operationName = "java:comp/env/com.garlevel.omni.jts.txn.local."
							+ dbType + "."
							+ option.toUpperCase(Locale.ENGLISH)
							+ "LOCALHOME";
						operationHome = TransactionHomes.get(operationName);
						// A bound object of the wrong type throws ClassCastException here or after
						// lookup, answered with status -1043.
						trHomeRef = (TransactionHome) operationHome;

						if (operationHome == null) {
							Context initial = null;
							try {
								initial = new InitialContext();
								operationHome = initial.lookup(operationName);
								initial.close();
								initial = null;
								trHomeRef = (TransactionHome) operationHome;
								TransactionHomes.put(operationName, trHomeRef);
							} finally {
								try {
									if (initial != null) {
										initial.close();
										operationHome = null;
									}
								} catch (Exception e) {
								}
							}
						}
						try {
							// These two times cover only bean creation and execution and are
							// logged apart from the total request time.
							txnHandleBeginTime = System.currentTimeMillis();
							trRemoteRef = ((TransactionHome) trHomeRef).create();
							// The bean works on this request's connection, which the outer finally
							// block closes.
							outputData = trRemoteRef.execute(dbConn, xmlParser, xmlGenerator);
							txnHandleEndTime = System.currentTimeMillis();
						} finally {
							try {
								if (trRemoteRef != null)
									trRemoteRef.remove();
							} catch (Exception e) {
							}
						}
						if (hookHandler != null) {
							// The post-hook sees the transaction's reply; a nonzero status
							// replaces it with an error reply.
							outputData = hookHandler.executePost(outputData);
							trStatus = hookHandler.hookObject.getStatus( );
							if (trStatus != 0)
								outputData = generalError(option, cabinetName, xmlGenerator, trStatus, hookHandler.hookObject.getMessage( ));
						}
					}
				}
			}
		} catch (javax.naming.NamingException error) {
			// JNDI lookup failures reply -1042. These replies are built by hand with the option as
			// element name, so a parse failure before Option was read yields "null_Output".
			DatabaseTransactionServer.errorlog.debug("",error);
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append( "<?xml version=\"1.0\"?><" + option + "_Output><Option>"+ option + "</Option>");
			errorMsg.append("<Status>-1042</Status>");
			errorMsg.append("<Error>"+ new JTSSQLError("-1042").getMessage( ) + "</Error>");
			errorMsg.append("</" + option + "_Output>");
			outputData = errorMsg.toString();
			writeErrorXMLLog(inputXML);
			DatabaseTransactionServer.errorlog.debug(outputData);
			return outputData;
		} catch(ClassCastException error){
			// A home of an unexpected type replies -1043.
			DatabaseTransactionServer.errorlog.debug("",error);
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append( "<?xml version=\"1.0\"?><" + option + "_Output><Option>"+ option + "</Option>");
			errorMsg.append("<Status>-1043</Status>");
			errorMsg.append("<Error>"+ new JTSSQLError("-1043").getMessage( ) + "</Error>");
			errorMsg.append("</" + option + "_Output>");
			outputData = errorMsg.toString();
			writeErrorXMLLog(inputXML);
			DatabaseTransactionServer.errorlog.debug(outputData);
			return outputData;
		} catch (JTSException error) {
			// JTSException supplies its own status code and message.
			DatabaseTransactionServer.errorlog.debug("",error);
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append( "<?xml version=\"1.0\"?><" + option + "_Output><Option>"+ option + "</Option>");
			errorMsg.append("<Status>" + error.getErrorCode( ) + "</Status>");
			errorMsg.append("<Error>" + error.getMessage( ) + "</Error>");
			errorMsg.append("</" + option + "_Output>");
			outputData = errorMsg.toString();
			writeErrorXMLLog(inputXML);
			DatabaseTransactionServer.errorlog.debug(outputData);
			return outputData;
		} catch (Exception error) {
			// Any other exception replies -1000 with the exception's message.
			DatabaseTransactionServer.errorlog.debug("",error);
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append( "<?xml version=\"1.0\"?><" + option + "_Output><Option>"+ option + "</Option>");
			errorMsg.append("<Status>-1000</Status>");
			errorMsg.append("<Error>" + error.getMessage( ) + "</Error>");
			errorMsg.append("</" + option + "_Output>");
			outputData = errorMsg.toString();
			writeErrorXMLLog(inputXML);
			DatabaseTransactionServer.errorlog.debug(outputData);
			return outputData;
		} catch (java.lang.Error error) {
			// Errors such as a missing class reply -1001.
			DatabaseTransactionServer.errorlog.debug("",error);
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append( "<?xml version=\"1.0\"?><" + option + "_Output><Option>"+ option + "</Option>");
			errorMsg.append("<Status>-1001</Status>");
			errorMsg.append("<Error>" + error.getMessage( ) + "</Error>");
			errorMsg.append("</" + option + "_Output>");
			outputData = errorMsg.toString();
			writeErrorXMLLog(inputXML);
			DatabaseTransactionServer.errorlog.debug(outputData);
			return outputData;
		} finally {
			try {
				// Closing here covers every path, including the early returns; a close failure is
				// only logged.
				if (dbConn != null) {
					NGDBConnection.closeDBConnection(dbConn, option, dbType);
					dbConn = null;
				}
			} catch (JTSException e) {
				DatabaseTransactionServer.errorlog.debug("",e);
			}
			long trEndTime = System.currentTimeMillis();
			long thresholdTime;
			try {
				// Threshold and total time are both in milliseconds: with a threshold of 5000 and
				// a 6200 ms request, both masked XMLs and an 'H' record are logged.
				thresholdTime = (long) srvrProp.getThresholdTime();

				if (DatabaseTransactionServer.transactionLog
						.isDebugEnabled()) {
					DatabaseTransactionServer.writeLog('T',
							clientID, option, trStartTime + "", trEndTime + "", trStatus + "",
							cabinetName, txnHandleBeginTime + "", txnHandleEndTime + "");
				}

				if (trEndTime - trStartTime >= thresholdTime) {
					DatabaseTransactionServer.errorlog
							.debug("Threshold Time of "
									+ thresholdTime
									+ "ms exceeded :  Client = " + clientID
									+ " Transaction = " + option
									+ " Execution Time = "
									+ (trEndTime - trStartTime) + "ms");
									// The four password tags are masked one after another before
									// logging.
									DatabaseTransactionServer.errorlog.debug(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(inputXML, "Password"), "OldPassword"), "UserPassword"), "NewPassword"));
									DatabaseTransactionServer.errorlog.debug(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(DatabaseTransactionServer.removePasswordTag(outputData, "Password"), "OldPassword"), "UserPassword"), "NewPassword"));

					DatabaseTransactionServer.writeLog('H',
							clientID, option, inputXML, outputData, (trEndTime - trStartTime)
									+ "", cabinetName,null,null);
					DatabaseTransactionServer.thresholdlog.debug("Total Time taken : "+(trEndTime-trStartTime) +"ms.");
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
			}

			if (DatabaseTransactionServer.xmlLog
					.isDebugEnabled()) {
				DatabaseTransactionServer.writeLog('X',
						clientID, option, "", outputData, null, null, null,null);
			}

			operationHome = null;
			operationRemote = null ;
			inputParser = null;
			trHomeRef = null;
			hookHandler = null;
			connProp = null;

			// Always answer with the response XML, even if an error handler above failed
			return outputData;
		}
	}

	/**
	 * Returns an empty string for any arguments.
	 */
	private String execute(int methodId, String adminStr) {
		return "";
	}

	/**
	 * Matches five option names case-insensitively and sets methodId for each; any other name
	 * returns false and leaves methodId unchanged.
	 */
	private boolean isTransactionFreeCall(String optionName) {
		if (optionName.equalsIgnoreCase("NGOCloseConnection")) {
			methodId = -1;
			return true;
		} else if (optionName.equalsIgnoreCase("NGOGetListOfCabinets")) {
			methodId = 1;
			return true;
		} else if (optionName.equalsIgnoreCase("NGOGetServerDateTime")) {
			methodId = 2;
			return true;
		} else if (optionName.equalsIgnoreCase("NGOGetBinaryDataFromFile")) {
			methodId = 3;
			return true;
		} else if (optionName.equalsIgnoreCase("NGODeleteFile")) {
			methodId = 4;
			return true;
		}
		return false;
	}

	/**
	 * Builds an error reply through XMLGenerator; if building fails, the failure is printed to
	 * standard output and whatever was appended so far, possibly nothing, is returned.
	 */
	String generalError(String optionName, String cabinetName,XMLGenerator xmlGenerator, int errorCode, String errMsg) 
	{
		StringBuffer opBuffer = new StringBuffer();

		try {
			opBuffer.append(xmlGenerator.createOutputFile(optionName));
			opBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(errorCode)));
			opBuffer.append(xmlGenerator.writeValueOf("Error", errMsg));
			opBuffer.append(xmlGenerator.closeOutputFile(optionName));
		} catch (Exception ex) {
			System.out.println("General Exception Occured(In Function generalError(JTS)) at time " + new SimpleDateFormat("dd.MM.yyyy hh:mm:ss").format(new Date())+ " with message "+ex.getMessage());
		}
		return opBuffer.toString();
	}

	/**
	 * Masks the four password tags before writing the request to the error log; any failure while
	 * masking is logged instead.
	 */
	private void writeErrorXMLLog(String inputXML) {

		try {
			inputXML = DatabaseTransactionServer.removePasswordTag(inputXML, "Password");
			inputXML = DatabaseTransactionServer.removePasswordTag(inputXML, "OldPassword");
			inputXML = DatabaseTransactionServer.removePasswordTag(inputXML, "UserPassword");
			inputXML = DatabaseTransactionServer.removePasswordTag(inputXML, "NewPassword");

			DatabaseTransactionServer.errorlog.debug(inputXML);

		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
		}

	}	

}
