/*
 * Decides whether a call of a given priority may proceed by comparing the strategy's used-token
 * count with four watermarks derived from its token limit. passOrNot recomputes the watermarks
 * from ratios the subclass supplies, then either delegates to a Tps strategy or applies the bands
 * itself. passOrNot0 reads the stored watermarks, so it relies on an earlier passOrNot call.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public abstract class AbstractFlowctrlService implements  FlowctrlService{

	protected  ITrategy trategy;
	/**
	 * Set once usage reaches highLevelOfMid for a request with a priority, and never cleared in
	 * this class. After that the shortcut below highLevelOfMid is skipped, so MID and LOW are
	 * judged by their own watermarks even after usage falls.
	 */
	private volatile boolean levelFlag=false;
	
	 /**
	  * Watermarks in tokens, rewritten on each passOrNot call. They stay 0 until the first call,
	  * and with all zeros passOrNot0 admits only HIGH.
	  */
	 long  highLevelOfHigh  =0; 
	 long  lowLevelOfHigh  =0; 
	 long  highLevelOfMid   =0;
	 long  lowLevelOfMid  = 0;
	
	
	public interface TpsResetListener{
		void resetNotify();
	}
	
	
	public ITrategy getTrategy(){
		return this.trategy;
	}


	public synchronized boolean consumeToken(){

		return this.trategy.consumeToken();
	}
	
	public synchronized void returnToken(boolean realReturn){

		this.trategy.returnToken( realReturn);
	}


	/**
	 * 输出一些状态
	 * @param prefix
	 */
	public synchronized void  concurrentStatus(String prefix){
		StringBuilder builder = new StringBuilder();
		if(this.trategy.trateType().equals(TrategyType.CV)){
			builder.append(prefix).append("的使用情况，已使用令牌是：").append(this.trategy.consumedToken())
			.append(",")	.append("总令牌数是：").append(this.trategy.maxTokens());
		}else{
			builder.append(prefix).append("的使用情况，最大TPS 设置为:").append(this.trategy.maxTokens());
		}
		
	
		
		if(logger.isInfoEnabled()){
			logger.info(builder.toString());
		}

	}	
	private Logger logger = LoggerFactory.getLogger(AbstractFlowctrlService.class);

	public boolean passOrNot(Priority priority){
	
		// Ratios become token counts through truncating casts: with a limit of 1000 and the
		// default ratios they are 800, 750, 700 and 600.
		long maxTokens =this.trategy.maxTokens();
		
		this.highLevelOfHigh  = (long) (highLevelOfHighPriority() * maxTokens);
		this.lowLevelOfHigh  = (long) (lowLevelOfHighPriority()*maxTokens);
		this.highLevelOfMid   = (long) (highLevelOfMidPriority()*maxTokens);
		this.lowLevelOfMid  = (long) (lowLevelOfMidPriority()*maxTokens);
		
		if(this.trategy instanceof Tps){
			return ((Tps)this.trategy).passOrNot(priority, this.highLevelOfHigh, this.lowLevelOfHigh, this.highLevelOfMid, this.lowLevelOfMid);
		}
		
		// Read once, so every test below sees the same count. With the defaults at 1000: 650 used
		// admits any priority while the flag is clear; 720 sets the flag and admits HIGH and MID
		// but not LOW; after that, 650 still refuses LOW because it is not below 600.
		long usedBucketCounts = this.trategy.consumedToken();
		

		
		//没有定义优先级时，只判断已使用令牌数是否超过总令牌数
		if(priority==null){
			if(usedBucketCounts<=maxTokens){
				return true;
			}else{
				return false;
			}
		}
		
		if((usedBucketCounts < this.highLevelOfMid) && (!this.levelFlag) ){
			return true;
		}
		
		this.levelFlag = true;
		
		boolean result=false;
		
		switch ( priority  ){
		case HIGH:
			// HIGH is refused only once usage exceeds the full limit, so it keeps passing above
			// every watermark.
			if(usedBucketCounts>this.trategy.maxTokens()){
				result=false;
			}else{//如果已使用令牌数没有大于总令牌数，那么就返回TRUE
				result=true;
			}
			break;
			
		case MID:
			// MID passes only below lowLevelOfHigh. With the defaults
			// that is below 750.
			if(usedBucketCounts<this.lowLevelOfHigh){
				result=true;
			}
				
			break;
	
		case LOW:
			// LOW needs usage below lowLevelOfMid; any other priority reaches default and is
			// refused.
			if(usedBucketCounts<this.lowLevelOfMid){
				result=true;
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * 优先级匹配校验
	 * @param priority
	 * @return
	 */
	public  boolean passOrNot0( Priority priority   ){
		
		//超过了高级的最高水位限制
		if(this.overLoadHighLevel()){
			// Bands are checked from the top down against the watermarks left by the last
			// passOrNot call. With the defaults at 1000: 780 used admits only HIGH, 720 admits
			// HIGH and MID, and 500 admits all.
			return  priority.equals(Priority.HIGH);
		}
		
		//在高级的高水位和低水位之间
		if(this.betweenHighlevelAndlowLevelOfHigh()){
			return priority.equals(Priority.HIGH);
		}
		
		//在高级优先级的低水位和中级优先级的高水位之间
		if(this.betweenLowLeveOfHighAndHighLevelOfMid() ){
			return priority.equals(Priority.HIGH)||priority.equals(Priority.MID);
		}
		
		//在中级的高低水位之间
		if(this.betweenHighlevelAndlowLevelOfMid()){
			return priority.equals(Priority.HIGH)||priority.equals(Priority.MID);
		}
		
		//在中级的低水位以下
		if(this.belowLowLevelofMid()){
			return true;
		}
		
		return  true;
	}
	
	private boolean overLoadHighLevel(){
		long usedBucketCounts = this.trategy.consumedToken();
		return usedBucketCounts>=this.highLevelOfHigh;
	}
	
	/**
	 * 在高级的 水位之间
	 * @return
	 */
	private boolean betweenHighlevelAndlowLevelOfHigh(){
		long usedBucketCounts = this.trategy.consumedToken();
		return (usedBucketCounts<this.highLevelOfHigh)&&(usedBucketCounts>this.lowLevelOfHigh);
	}
	
	/**
	 * 在 和中级的高水位     和高级的低水位之间
	 * @return
	 */
	private boolean  betweenLowLeveOfHighAndHighLevelOfMid()  {
		long usedBucketCounts = this.trategy.consumedToken();
		 return ( usedBucketCounts<this.lowLevelOfHigh && usedBucketCounts>this.highLevelOfMid );
	}
	
	/**
	 * 在 中级的水位之间
	 * @return
	 */
	private boolean  betweenHighlevelAndlowLevelOfMid()  {
		long usedBucketCounts = this.trategy.consumedToken();
		 return ( (usedBucketCounts< this.highLevelOfMid && usedBucketCounts>this.lowLevelOfMid));
	}
	
	/**
	 * 在优先级低水位以下
	 * @return
	 */
	private boolean belowLowLevelofMid(){
		long usedBucketCounts = this.trategy.consumedToken();
		return usedBucketCounts< this.lowLevelOfMid ;
	}
	
	
	/**
	 * Each ratio getter uses the subclass value when it is positive and its fixed default
	 * otherwise, so a subclass returns -1 to mean unset. Positive values are used unchanged, with
	 * no upper bound.
	 */
	private  double highLevelOfHighPriority(){
		final double defaultV=0.80;
		double result = graspHighLevelOfHighPriority();
		
		if(result<=0){
			return defaultV;
		}
		return result;
	}
	
	private  double lowLevelOfHighPriority(){
		final double defaultV=0.75;
		double result  = graspLowLevelOfHighPriority();
		if(result<=0){
			return defaultV;
		}
		return result;
	}
	
	private  double highLevelOfMidPriority(){
		final double defaultV=0.70;
		double result = graspHighLevelOfMidPriority();
		if(result <=0){
			return defaultV;
		}
		return result;
	}
	
	private  double lowLevelOfMidPriority(){
		final double defaultV=0.60;
		double result  = graspLowLevelOfMidPriority();
		if(result <=0){
			return defaultV;
		}
		return result;
	}
}
