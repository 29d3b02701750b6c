import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaxFilePerRunReduced {

	private static Connection conn = null;
	private static ResultSet rs = null;
	private static Statement stmt = null;
	private static String result = null;
	private static String num = null;
	private static String input = "maxFilesPerRun=([0-9]+).*";
	private static String tempTable = null;
	private static String inDir = null;
	private static String intfName = null;
	private static String maxperRun = null;
	private static String oss_name = null;
	private static Properties prop = null;
	private static String driver = null;
	private static String DB_URL = null;
	private static String user = null;
			
	// To create connection and statement    
	private static void doConnect(){
		try{
			Class.forName(driver);
        	conn = DriverManager.getConnection(DB_URL, user, user);
        	// For transaction control
        	conn.setAutoCommit(false);
        	stmt = conn.createStatement();
		}catch(ClassNotFoundException e){
			System.out.println("The SQL Driver not found");
			System.exit(1);
		}catch(SQLException e){
			System.out.println("The SQL Driver Manager not found");
			System.exit(1);
		}
		
	}

	// Backs up the matching rows and updates them with the new maxFilesPerRun value
	private static void getRequiredData(){
		
		try{
			
			doConnect();
			
			tempTable = "META_TRANSFER_ACTIONS_TEMP_"+intfName;
			
			// make sure the temp table not present in DB. If present it will be dropped
			try{
				// Any failure of the drop is swallowed, so a missing table does not stop the run;
				// the message prints unless the error text starts with "not found".
				stmt.execute("drop table "+quoteIdentifier(tempTable));
			}catch(SQLException e){
				if(e.getMessage().indexOf("not found") != 0){
					System.out.println("Temp Table "+tempTable+" not present in the database. Will create now....");
				}
			}
			// temp table created for backup of current data from META_TRANSFER_ACTIONS table
			int count;
			// The backup copies every row matching both LIKE filters, and the update below
			// writes each of them back with its own contents and the new value.
			PreparedStatement backup = conn.prepareStatement("select * into "+quoteIdentifier(tempTable)+" from META_TRANSFER_ACTIONS where ACTION_CONTENTS_01 LIKE ? and ACTION_CONTENTS_01 LIKE ?");
			try{
				backup.setString(1, "%"+intfName+"%");
				backup.setString(2, "%"+inDir+"%");
				count = backup.executeUpdate();
			}finally{
				backup.close();
			}
			
			// No matching rows means nothing to change, so the empty backup table is dropped and
			// the run ends before any update.
			if(count==0){
				stmt.execute("drop table "+quoteIdentifier(tempTable));
				System.out.println(tempTable+" not created. Please check the inputs");
				System.exit(1);
				
			}else{
				System.out.println("Created the temp table ::"+tempTable);
			}
		
		PreparedStatement select = conn.prepareStatement("Select ACTION_CONTENTS_01 from META_TRANSFER_ACTIONS where ACTION_CONTENTS_01 LIKE ? and ACTION_CONTENTS_01 LIKE ?");
		PreparedStatement update = conn.prepareStatement("update META_TRANSFER_ACTIONS set ACTION_CONTENTS_01=? where ACTION_CONTENTS_01=?");
		try{
			select.setString(1, "%"+intfName+"%");
			select.setString(2, "%"+inDir+"%");
			rs = select.executeQuery();
			// Multiple rows can be returned by the LIKE conditions; each one is updated with its own contents
			while (rs.next()){
				result = rs.getString("ACTION_CONTENTS_01");
				// An empty row or value makes patternIdentifier exit the program with the transaction uncommitted.
				update.setString(1, patternIdentifier(result,maxperRun));
				update.setString(2, result);
				update.execute();
			}
		}finally{
			select.close();
			update.close();
		}
		
		// Auto-commit is off, so the backup table and the update become visible together only
		// here; the catch below rolls both back.
		conn.commit();
		System.out.println("Updated ACTION_CONTENTS_01 with new MaxFilesPerRun = "+maxperRun);
	
		}catch(SQLException e)
	    {
			System.out.println("Data not present in DB for any/all of the input params passed. Please review the input");
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
	    }
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	// This method is to get the values to connect to DB
	private static void getDriverDetails(){
		
		prop = new Properties();
		
		try (FileInputStream in = new FileInputStream("//eniq//sw//conf//ETLCServer.properties")) {
			prop.load(in);
			driver = (String) prop.get("ENGINE_DB_DRIVERNAME");
			DB_URL = (String) prop.get("ENGINE_DB_URL");
			user = (String) prop.get("ENGINE_DB_USERNAME");
		} catch (FileNotFoundException e) {
			System.out.println("The /eniq/sw/conf/ETLCServer.properties file not found");
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Clear the loaded properties
		prop.clear();
		
	}
	
	// Roll back method to roll back to the previous value
	private static void rollback(){
		
		try {
			
			doConnect();
			
			tempTable = "META_TRANSFER_ACTIONS_TEMP_"+intfName;
			
			int success;
			// The subquery must return a single row; a backup holding several rows makes this
			// statement fail and land in the catch.
			PreparedStatement restore = conn.prepareStatement("update META_TRANSFER_ACTIONS set ACTION_CONTENTS_01 "+ 
		            "=(select ACTION_CONTENTS_01 from "+quoteIdentifier(tempTable)+") where ACTION_CONTENTS_01 LIKE ? and ACTION_CONTENTS_01 LIKE ?");
			try{
				restore.setString(1, "%"+intfName+"%");
				restore.setString(2, "%"+inDir+"%");
				success = restore.executeUpdate();
			}finally{
				restore.close();
			}
			
			conn.commit();
			
			// Success is reported only when exactly one row is restored, even though the update
			// may touch several.
			if(success==1){
				System.out.println("Rollback done successfully for = "+intfName);
			}else{
				System.out.println("Rollback did not happen for = "+intfName+". Please check the inputs.");
			}
			
		} catch (SQLException e) {
			System.out.println("Rollback failed for interface = "+intfName+" for wrong input.");
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		finally {
			
			try {
				stmt.close();
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Replaces the current maxFilesPerRun value in the contents with the given one
	private static String patternIdentifier(String result,String maxperRun){
		// Pattern class identifies the pattern and updates the Maxfileperrun with inputs
		// value
		if(result!=null && !result.isEmpty() && maxperRun!=null && !maxperRun.isEmpty()){
			Pattern r = Pattern.compile(input);
			Matcher m = r.matcher(result);
			num = null;
			// The pattern ends in ".*", so after the first match the rest of the string is
			// consumed and the first value found is the one kept.
			while (m.find()) {
				num = m.group(1);
			}
		System.out.println("Current maxFilesPerRun = "+num);
		// Only the first value after "maxFilesPerRun=" is replaced. If the pattern never matched,
		// num is null and the contents stay as they are.
		result = result.replaceFirst("maxFilesPerRun="+num, "maxFilesPerRun="+Matcher.quoteReplacement(maxperRun));
		}else{
			System.out.println("The DB query did not return any value. Please review the input");
			System.exit(1);
		}
		return result;
	}
	
	// Quotes a table name for use in an SQL statement
	private static String quoteIdentifier(String name){
		// A doubled quote inside the name stays part of the identifier, so a name like a"b becomes
		// "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	// This method is to show the usage of the script
	private static void showUsage(){
		System.out.println("Execute: ./set_maxper_run_value -change");
		System.out.println("For Rollback Execute: ./set_maxper_run_value -rollback");
		
	}

	public static void main(String args[]){
		// three parameters for changing the value
		if(args.length == 3 && args[0]!=null && args[1]!=null && args[2]!=null){
		// OSS and interface name
		oss_name = (args[0].toLowerCase()).trim();
			inDir = "inDir="+"${PMDATA_DIR}/"+oss_name+"/"+(args[1].toLowerCase().trim())+"/";
			intfName = "INTF_DC_E_"+(args[1].toUpperCase().trim());
		maxperRun = args[2];
		// get Connection details
		getDriverDetails();
		// update the ACTION_CONTENTS_01 with new MaxFileperrun value
		getRequiredData();
		// in case of rollback parameters
		}else if(args.length == 2 && args[0]!=null && args[1]!=null){
			oss_name = (args[0].toLowerCase()).trim();
			inDir = "inDir="+"${PMDATA_DIR}/"+oss_name+"/"+(args[1].toLowerCase().trim())+"/";
			intfName = "INTF_DC_E_"+(args[1].toUpperCase().trim());
			// get Connection details
			getDriverDetails();
			// rollback the changes
			rollback();
		// Parameters is not proper
		}else{
			showUsage();
			System.exit(1);
		}
		
	}
	
	
}
