/*
 * Pushes monitor records to an AIM connector asynchronously. The constructor reads connection
 * settings from the global monitor parameters of the data manager and logs each one. It then
 * builds a bounded thread pool and an AimConn and opens the connection. send wraps each record in
 * an AIMSendDataThread and hands it to the pool. The worker wraps a Map record under a single key
 * and sends it only if the connection reports itself active. close stops new sends, closes the
 * connection and stops the pool.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AIMMonitor implements Monitor {

    private static final Logger logger = LoggerFactory.getLogger(AIMMonitor.class);

    /**
     * Volatile; send and close each read it once into a local, so a close between the null check
     * and its use cannot swap it out from under them.
     */
    private volatile ThreadPoolExecutor executor;
    /**
     * Top-level key that each record is wrapped under; the aimsendhead parameter replaces it when
     * present.
     */
    private String ACE_JOSN_KEYNAME="ESBSERI"; 
    private AimConn conn;
    /**
     * Set true by init; once close sets it false, send drops every record.
     */
    private volatile boolean isRunning = false;
    
    public AIMMonitor(URI uri, IDataManager dataManager) {

    	Map<String, String> connConfig = dataManager.getGlobalMonitor().getParaments();
        // These checks only log; a missing or empty value does not stop construction at this
        // point.
        if (connConfig.get("minsize") != null && !connConfig.get("minsize").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The minsize is:" + connConfig.get("minsize"));
        	}
        } else {
            logger.error("SDK-AIM:The minsize value can not be null");
        }

        if (connConfig.get("maxsize") != null && !connConfig.get("maxsize").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The maxsize is:" + connConfig.get("maxsize"));
        	}
        } else {
            logger.error("SDK-AIM:The maxsize value can not be null");
        }
        
        if (connConfig.get("aimip") != null && !connConfig.get("aimip").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The aimip is:" + connConfig.get("aimip"));
        	}
        } else {
            logger.error("SDK-AIM:The aimip value can not be null");
        }
        
        if (connConfig.get("aimport") != null && !connConfig.get("aimport").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The aimport is:" + connConfig.get("aimport"));
        	}
        } else {
            logger.error("SDK-AIM:The aimport value can not be null");
        }
        
        if (connConfig.get("devicename") != null && !connConfig.get("devicename").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The devicename is:" + connConfig.get("devicename"));
        	}
        } else {
            logger.error("SDK-AIM:The devicename value can not be null");
        }
        
        if (connConfig.get("registermc") != null && !connConfig.get("registermc").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The registermc is:" + connConfig.get("registermc"));
        	}
        } else {
            logger.error("SDK-AIM:The registermc value can not be null");
        }
        
        if (connConfig.get("registertc") != null && !connConfig.get("registertc").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The registertc is:" + connConfig.get("registertc"));
        	}
        } else {
            logger.error("SDK-AIM:The registertc value can not be null");
        }
        
        if (connConfig.get("aimsendmc") != null && !connConfig.get("aimsendmc").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The aimsendmc is:" + connConfig.get("aimsendmc"));
        	}
        } else {
            logger.error("SDK-AIM:The aimsendmc value can not be null");
        }
        
        if (connConfig.get("aimsendtc") != null && !connConfig.get("aimsendtc").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The aimsendtc is:" + connConfig.get("aimsendtc"));
        	}
        } else {
            logger.error("SDK-AIM:The aimsendtc value can not be null");
        }
        
        if (connConfig.get("aimsendto") != null && !connConfig.get("aimsendto").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The aimsendto is:" + connConfig.get("aimsendto"));
        	}
        } else {
            logger.error("SDK-AIM:The aimsendto value can not be null");
        }
        
        if (connConfig.get("iothreads") != null && !connConfig.get("iothreads").equals("")) {
        	if(logger.isInfoEnabled()){
        		logger.info("SDK-AIM:The iothreads is:" + connConfig.get("iothreads"));
        	}
        } else {
            logger.error("SDK-AIM:The iothreads value can not be null");
        }
        
        if(logger.isInfoEnabled()) {
        	logger.info("SDK-AIM:The aimsendhead is:" + connConfig.get("aimsendhead"));
        }

        // Builds a pool with minsize core threads that can grow to maxsize, lets idle extra
        // threads expire after 60000 ms, and queues up to 64 tasks. Integer.parseInt throws
        // NumberFormatException if minsize, maxsize or, below, aimport is missing or not numeric.
        init(Integer.parseInt(connConfig.get("minsize")),Integer.parseInt(connConfig.get("maxsize")),(long)1000*60,64);
        List<URL> urls = new ArrayList<URL>();
        urls.add(new URL(connConfig.get("aimip"),Integer.parseInt(connConfig.get("aimport"))));
        // iothreads is parsed inside AimConn, and initConn needs the address list built above.
        conn=new AimConn(connConfig.get("devicename"),connConfig.get("registermc"),connConfig.get("registertc"),connConfig.get("aimsendmc"),
        		         connConfig.get("aimsendtc"),connConfig.get("aimsendto"),connConfig.get("iothreads"));
        conn.initConn(urls);
        // Set after the pool exists but before the constructor returns, so every record sent
        // through this instance uses the final key.
        if(connConfig.get("aimsendhead")!=null){
        	ACE_JOSN_KEYNAME =connConfig.get("aimsendhead");
        }
    }
    
    private void init(int min,int max,long aliveTime,int capacity){
    	 isRunning = true;
        // Names threads AIM-PUSH-0, AIM-PUSH-1 and so on. They are non-daemon, so live pool
        // threads keep the JVM running until close shuts the pool down.
        ThreadFactory tf = new ThreadFactory() {
        	int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("AIM-PUSH-" + (count++));
                thread.setDaemon(false);
                return thread;
            }

        };

        BlockingQueue<Runnable> blockingqueue = new ArrayBlockingQueue<Runnable>(capacity);
        // ThreadPoolExecutor adds threads beyond min only when the queue is full. For example,
        // with min 2 and max 4, two running tasks, 64 queued tasks and two extra threads hold 68
        // records, and the 69th is rejected.
        executor = new ThreadPoolExecutor(min, max, aliveTime, TimeUnit.MILLISECONDS, blockingqueue, tf);
    }

    @Override
    public void send(Object obj){
    	if(!isRunning){
    		return ; 
    	}
    	if(obj==null){
    		return ;
    	}
        // If close has already shut this pool down, execute throws RejectedExecutionException,
        // which is logged below.
        ThreadPoolExecutor mainexecutor = executor;
        if(mainexecutor==null){
        	return ;
        }
        AIMSendDataThread t=new AIMSendDataThread(obj);
        try{
        	mainexecutor.execute(t);
        }catch(RejectedExecutionException e){
        	logger.error("SDK-AIM:The send pool rejected the record:"+e.getMessage());
        }
    }
    
    @Override
	public void close() {
    	// Cleared first so send stops submitting before the connection and the pool go away.
    	isRunning = false;
    	AimConn mainconn = conn;
    	conn = null;
    	if(mainconn != null ){
    		mainconn.close();
    	}
        
        ThreadPoolExecutor mainexecutor = executor;
        executor = null;
    	if(mainexecutor!=null && !mainexecutor.isShutdown()){
    		// shutdownNow interrupts running workers and discards queued records.
    		mainexecutor.shutdownNow();
    	}
	}
    
    /**
     * Sends one record on a pool thread, using the enclosing monitor's key and connection.
     */
    class AIMSendDataThread implements Runnable{
		private Object o;
		public AIMSendDataThread(Object obj) {
			this.o=obj;
		}
		
        @SuppressWarnings({"unchecked"})
		@Override
		public void run() {
             JSONObject report_data = null;
             // Anything other than a Map leaves report_data null, so the key is sent with a null
             // value.
             if(this.o instanceof Map){
            	 Map<String,Object> data=(Map<String, Object>) this.o;
            	 report_data = new JSONObject(data);
             }
             HashMap<String, Object> hash = new HashMap<String, Object>(1);
             hash.put(ACE_JOSN_KEYNAME, report_data);
             JSONObject strData = new JSONObject(hash);
            // When the connection is not active, the record is logged and dropped, not retried.
            if(conn.checkConn()){
            	conn.send(strData);
            }else{
            	logger.error("SDK-AIM:The AIM Conn has been broken!");
            	logger.error("SDK-AIM:fail msg:"+strData.toJSONString());
            }
		}
    }
}
