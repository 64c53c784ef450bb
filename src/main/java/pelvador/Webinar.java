package pelvador;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播
 */
public class Webinar extends Common {

	public Webinar(HashMap<String, Object> configList) {
		// app_key and secret_key are required. A missing entry makes toString throw
		// NullPointerException.
		this.appKey = configList.get("app_key").toString();
		this.secretKey = configList.get("secret_key").toString();
		// The API path is appended directly, so request_domain should end without a slash. A
		// trailing slash would give a double slash in every request URL.
		this.requestDomain = configList.get("request_domain")+"/api/vhallapi/v2/";		
	}
	
	/**
	 * 配置预告图片
	 * @return 
	 * <pre>
	 * {"code": 200, "data": {"image": "..."}, "msg": "ok"}
	 * </pre>
	 * @throws Exception Valid check exception
	 */
	public String activeimage(HashMap<String, Object> param) throws Exception {
		// The stack trace is captured here, in the API method itself. Moving this call into a
		// shared helper would add that helper's frame to the trace.
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		// The image path is checked on the local file system before any request is sent. A missing
		// image key throws NullPointerException, and a missing file throws with the message 文件不存在.
		File file=new File(param.get("image").toString());  
		if(file.exists()==false){
			throw new Exception("文件不存在");
		}
		String result=request(apiParam);
		return result;
	}

	/**
	 * 创建直播
	 * @param HashMap<String,Object> param
	 * <pre>
	 * {@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>String subject Required;webinar title</p> 
	 * <p>int start_time Required;webinar start time such as 1440664427</p> 
	 * <p>}</p>
	 * }
	 * </pre>
	 * @return <pre> {"code":"200","data":{"id":57949},"msg":"ok"}  </pre>
	 * @throws Exception Valid check exception
	 */
	public String create(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 直播开始
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>} </p>
	 * }</pre>
	 * @return <pre>{"code":200,"msg":"ok","data":{"id":57949,"room_id":1440669357,"live_user_id":575574808,"live_token":"<live_token>"}} </pre>
	 * @throws Exception Valid check exception
	 */
	public String start(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直播信息
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as : 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code":200, "data":{"client_ip":"127.0.0.1", "created_at":"2015-08-11 10:07:20", "duration":4, "finish_time":"2015-08-11 18:07:24", "id":57949, "is_auto_record":0, "live_token":"<live_token>", "live_user_id":575574808, "pay_type":0, "play_url":"", "record_id":44005, "room_id":1440312100, "start_time":"2015-08-11 10:07:22", "subject":"PHP测试", "type":1}, "msg":"ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String fetch(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直播状态
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code":200, "data":{"id":57949, "type":0}, "msg":"ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String state(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直播列表
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int page Optional;if the type is 1	which means that the page number is 1. Default:1 ;the type is 2	means that optional</p>
	 * <p>int page_size Optional;if the type is 1	which means that page size is 2. Default:20;the type is 2	means that optional</p>
	 * <p>int type Optional;webinar type 0-all  2-pre  3-living  4-end Default：0</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code": 200, "data": {"paging": {"page": "1", "cnt": 109,"total": 2}, "data":[{"id": "56950", "start_time": "2014-12-16 15:40:00", "status": "2", "subject": "大会实时直播"}, {"id": "56940", "start_time": "2014-12-16 01:30:00", "status": "2", "subject": "3315"}],"msg": "ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String list(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 修改直播
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>String subject Optional;webinar title Should be less than 30 characters</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>int start_time Optional;webinar start time such as 1440664427</p>
	 * <p>int create_chat Optional;had chat windows about the webinar 1 it's has 0 no Default：1 </p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code":200, "data":null, "msg":"ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String update(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直播结束
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code":200, "data":null, "msg":"ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String stop(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直接删除
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>{"code":200,"data":null,"msg":"ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String delete(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 直播中在线人数
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>{</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>
	 * }
	 * </pre>
	 * @return <pre>{"code": 200,"data": 0,"msg": "ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String currentOnlineNumber(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 获取有效的在线人数限制
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>int start_time Required;webinar start time such as 1440664427</p>
	 * }</pre>
	 * @return <pre>{"code": 200,"data": {"online_num": 40,"use_external_code": 0},"msg": "ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String getOnlineLimit(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 获取无延迟带权限的各角色播放鉴权地址
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int room_id Required;webinar room id such as 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *	"code": 200, 
	 *	"data": {"admin": "...", "play": "...", "audience": "..."}, 
	 *	"msg": "ok"
	 * }
	 * </pre>
	 * @throws Exception Valid check exception
	 */
	public String wholeAuthUrl(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * PC支持分享设置为收费时，设置为收费时的支付方式设置接口
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;直播ID</p>
	 * <p>int type Required;0 - 默认,1 打赏,2 授权 3聊天室 [4代表白名单]</p>
	 * <p>int is_open Required;1:启用 0:关闭</p>
	 * <p>int pid Either;支付宝对应的pid</p>
	 * <p>String alipay_account Either;支付宝对应的pid</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *	"code": 200, 
	 *	"data": null, 
	 *	"msg": "ok"
	 * }
	 * </pre>
	 * @throws Exception Valid check exception
	 */
	public String pay(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 直播结束后的直播中的在线峰值人数
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>
	 * }
	 * </pre>
	 * @return <pre>{"code": 200,"data": 0,"msg": "ok"}</pre>
	 * @throws Exception Valid check exception
	 */
	public String onlineTopNumber(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 最新直播开、关麦时间
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>
	 * }
	 * </pre>
	 * @return <pre>
		{	"code": 200, 
		 	"data": "", 
		 	"msg": "ok"  
		}
		</pre>
	 * @throws Exception Valid check exception
	 */
	public String lastOptionTime(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * app设置支付方式，设置收费的支付方式设置接口
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;直播ID</p>
	 * <p>int type Required;0 - 默认,1 打赏,2 授权 3聊天室 [4代表白名单]</p>
	 * <p>int is_open Required;1:启用 0:关闭</p>
	 * <p>int pid Either;支付宝对应的pid</p>
	 * <p>String alipay_account Either;支付宝对应的pid</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *	"code": 200, 
	 *	"data": null, 
	 *	"msg": "ok"
	 * }
	 * </pre>
	 * @throws Exception Valid check exception
	 */
	public String appPay(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 获取活动top记录
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p> int webinar_id Required;webinar ID such as 57949</p>
	 * <p> String top_image_id Optional;top配置的id</p>
	 * </pre>
	    <pre>{@code  
		点赞效果例子
		1.data[top_worth]为0 : 点赞效果6+随机数N(0-40)
		2.data[top_worth]非0，且data[today]未被点赞 ：initial_num + today_worth * N(x-y)/(264-M)  [x-y为200-260范围，M为当前时间改为为接近上线时间则加速上升，规定M最大值为240，此时条件内保证增长为 1<=N(x-y)/(264-M)<=3]
		3.data[top_worth]非0，且data[today]已被点赞 ：true_praise_num + today_worth * N(x-y)/(264-M)  [x-y为200-260范围，M为当前时间改为为接近上线时间则加速上升，规定M最大值为240，此时条件内保证增长为 1<=N(x-y)/(264-M)<=3]
		 }</pre>
	 * @return <pre>{"code":200,"msg":"ok","data":{"id":412904,"top_worth":0,"today":0,"initial_num":6,"true_praise_num":0}}</pre>
	 * @throws Exception Valid check exception
	 */
	public String topOnlineByTimes(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 创建活动使用回放创建接口
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p> int webinar_id Required;webinar ID such as 57949</p>
	 * <p> int start_time Required;webinar start time such as 1477989600</p>
	 * <p> String subject Required;webinar title such as test subject</p>
	 * <p> String temp_id Required;回放影片ID</p>
	 * }</pre>
	 * @return <pre>{"code":200,"msg":"ok","data":{"id":"408229"}}</pre>
	 * @throws Exception Valid check exception
	 */
	public String createWebinarFromRecord(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 用户参与明细来构造一个报告
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>int webinar_id Required;webinar ID such as 57949</p>
	 * <p>}</p>
	 * }</pre>
	 * @return mixed
	 * <pre>
	 *{
	 *"code":200,
	 *"data":{
	 *	"total_attendee_number":1,
	 *	"total_watch_number":5,
	 *	"total_watch_times":6,
	 *	"total_watch_duration":83,
	 *"list":[]
	 *},
	 *"msg":"ok"
	 *}</pre>
	 * or
	 * <pre>
	 *{
	 *"code":200,
	 *"data":{
	 *  "total_attendee_number":1,
	 *  "total_watch_number":5,
	 *  "total_watch_times":6,
	 *  "total_watch_duration":"1分23秒",
	 *"list":{
	 *  "68071146":{"watch_times":1,"watch_duration":"23秒","watch_number":5}
	 *}
	 *},
	 *"msg":"ok"
	 *}</pre>
	 * @throws Exception Valid check exception
	 */
	public String report(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	public String report(HashMap<String, Object> param,boolean getArray) throws Exception {
		// Returns before createFunName, so the trace is taken only once, inside report(param).
		if(getArray==false){
			return report(param);
		}
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		JSONObject jsonObjRet=new JSONObject(result);
		JSONObject jsonData=jsonObjRet.getJSONObject("data");
		Object dataList=jsonData.get("list");
		// An empty list is detected by its text []. Any other value must be a JSONObject keyed by
		// id, or getJSONObject throws JSONException.
		if(!dataList.toString().equals("[]")){
			JSONObject jsonInfo=jsonData.getJSONObject("list");
			// The list is rebuilt as an array of its values. The map keys are not copied into the
			// entries, and the array order follows the object's key iteration, not the server
			// order.
			Iterator sIterator = jsonInfo.keys();
			JSONArray newList=new JSONArray();
			while(sIterator.hasNext()){          
	            //获得key  
	            String key = (String) sIterator.next();
	            JSONObject value = jsonInfo.getJSONObject(key);
	            value.put("watch_times",parseInt(value.get("watch_times")));
	            value.put("watch_number",parseInt(value.get("watch_number")));
	            value.put("watch_duration",parseInt(value.get("watch_duration")));
	            newList.put(value);
	
	        }
			jsonData.put("list", newList);
		}
		// The totals are converted whether or not the list was empty. data must always hold all
		// four total keys, or get throws JSONException.
		jsonData.put("total_attendee_number",parseInt(jsonData.get("total_attendee_number")));
		jsonData.put("total_watch_number",parseInt(jsonData.get("total_watch_number")));
		jsonData.put("total_watch_times",parseInt(jsonData.get("total_watch_times")));
		jsonData.put("total_watch_duration",parseInt(jsonData.get("total_watch_duration")));
		jsonObjRet.put("data",jsonData);
		return jsonObjRet.toString();
	}
	
	/**
	 * 获取直播的数据信息
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>String webinar_ids Required;json encoded array 57949, 57948, ...</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *    "code":200,
	 *   "data":[{
	 *      "duration":"00:11:08",
	 *      "webinar_id":58079,
	 *      "start_time":"2015-08-25 23:07:25",
	 *      "pv":0,
	 *      "uv":7},	
	 *  "msg":"ok"
	 *}</pre>
	 * @throws Exception Valid check exception
	 */
	public String infoBatch(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}


	/**
	 * 获取直播的在线人数信息
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>String webinar_ids Required;json encoded array 57949, 57948, ...</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *    "code":200,
	 *  "data":{
	 *      "history_max":
	 *          [{"webinar_id":"85240","top_online_num":"2","start_time":"2015-10-2000:15:00","end_time":"2015-10-2011:42:02","last_top_online_num":"221"}],
     *          "info":
     *          [{"webinar_id":"85246","start_time":"2015-10-2010:12:31","end_time":"2015-10-20 11:42:02","last_top_online_num":"30"}]},	
	 *      "msg":"ok"
	 * }</pre>
	 * @throws Exception Valid check exception
	 */
	public String concurrencyBatch(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
	
	/**
	 * 获取直播的在线人数信息(格式化返回)
	 * @param HashMap<String,Object> param 请参照concurrencyBatch(HashMap<String,Object> param)方法
	 * @param Boolean format true:是 false:否
	 * @return <pre>
	 * {
	 *	"code": 200,
	 *	"data": [{
	 *		"webinar_id": 86537,
	 *		"top_online_num": 0,
	 *		"last_top_online_num": 20,
	 *		"last_end_time": "2015-11-18 06:41:52",
	 *		"last_start_time": "2015-11-18 05:43:07"
	 *	}, {
	 *		"webinar_id": 86538,
	 *		"last_top_online_num": 6,
	 *		"last_end_time": "0000-00-00 00:00:00",
	 *		"last_start_time": "2015-11-18 07:45:05",
	 *		"top_online_num": 40
	 *	}, {
	 *		"webinar_id": 86539,
	 *		"last_top_online_num": 125,
	 *		"last_end_time": "2015-11-18 08:13:20",
	 *		"last_start_time": "2015-11-18 07:45:05",
	 *		"top_online_num": 0
	 *	}],
	 *	"msg": "ok"
	 * }
	 * </pre>
	 * @throws Exception Valid check exception
	 */
	public String concurrencyBatch(HashMap<String, Object> param,Boolean format) throws Exception {
		// A null format throws NullPointerException on unboxing. Only false falls back to the raw
		// response.
		if(format==false){
			return concurrencyBatch(param);
		}
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		JSONObject jsonObjRet=new JSONObject(result);
		JSONObject jsonData=jsonObjRet.getJSONObject("data");
		// Any value whose text is [] is replaced by a real empty JSONArray so the getJSONArray
		// calls below do not throw. A non-empty value of another type still makes getJSONArray
		// throw JSONException.
		if(jsonData.get("history_max").toString().equals("[]")==true){
			jsonData.put("history_max",new JSONArray());
		}
		if(jsonData.get("info").toString().equals("[]")==true){
			jsonData.put("info",new JSONArray());
		}
		// Merges history_max and info into one entry per webinar_id, keyed by the id's text. For
		// example, history_max [{"webinar_id":"85240","top_online_num":"2"}] and info
		// [{"webinar_id":"85246","last_top_online_num":"30",...}] give two entries. The first is
		// 85240 with top_online_num 2, last_top_online_num 0 and zero dates. The second is 85246
		// with top_online_num 0, last_top_online_num 30 and the info dates.
		HashMap<String,JSONObject> list=new HashMap<String,JSONObject>();
		JSONArray history_max=jsonData.getJSONArray("history_max");
		JSONArray main_info=jsonData.getJSONArray("info");
		Iterator hm_iterator=history_max.iterator();
		Iterator mi_iterator=main_info.iterator();
		// history_max is read first so that info can add its last_* fields to the same container.
		// Reversing the loops would let history_max overwrite info's values with the defaults.
		while(hm_iterator.hasNext()){
			JSONObject jsonValue=(JSONObject) hm_iterator.next();
			// Entries with an empty webinar_id or top_online_num are dropped. Each entry must be a
			// JSONObject holding both keys, or the cast or get throws.
			if(!jsonValue.get("webinar_id").toString().equals("") && !jsonValue.get("top_online_num").toString().equals("")){
				JSONObject jsonContainer=new JSONObject();
				jsonContainer.put("webinar_id",parseInt(jsonValue.get("webinar_id")));
				jsonContainer.put("top_online_num",parseInt(jsonValue.get("top_online_num")));
				// These defaults appear only for ids found in history_max. An info-only id gets no
				// last_* key that info leaves empty.
				jsonContainer.put("last_top_online_num",0);
				jsonContainer.put("last_end_time","0000-00-00 00:00:00");
				jsonContainer.put("last_start_time","0000-00-00 00:00:00");
				list.put(jsonValue.get("webinar_id").toString(), jsonContainer);
			}
		}
		
		// Every info entry must hold webinar_id, last_top_online_num, last_end_time and
		// last_start_time. JSONObject.get throws on a missing key.
		while(mi_iterator.hasNext()){
			JSONObject jsonValue=(JSONObject) mi_iterator.next();
			if(!jsonValue.get("webinar_id").toString().equals("")){
				JSONObject jsonContainer;
				// For a duplicate webinar_id in info, later entries overwrite the fields that
				// earlier ones set.
				if(list.containsKey(jsonValue.get("webinar_id").toString())){
					jsonContainer=list.get(jsonValue.get("webinar_id").toString());
				}else{
					jsonContainer=new JSONObject();
					jsonContainer.put("top_online_num",0);
					jsonContainer.put("webinar_id",parseInt(jsonValue.get("webinar_id")));
				}
				if(!jsonValue.get("last_top_online_num").toString().equals("")){
					jsonContainer.put("last_top_online_num",parseInt(jsonValue.get("last_top_online_num")));
				}
				
				if(!jsonValue.get("last_end_time").toString().equals("")){
					jsonContainer.put("last_end_time",jsonValue.get("last_end_time").toString());
				}
				if(!jsonValue.get("last_start_time").toString().equals("")){
					jsonContainer.put("last_start_time",jsonValue.get("last_start_time").toString());
				}
				list.put(jsonValue.get("webinar_id").toString(), jsonContainer);
			}
		}
		// The output follows HashMap iteration order, not the order the server sent.
		Iterator liter=list.entrySet().iterator();
		JSONArray dataArray=new JSONArray();
		while(liter.hasNext()){
			Map.Entry entry=(Map.Entry)liter.next();
			dataArray.put(entry.getValue());
		}
		jsonObjRet.put("data",dataArray);
		return jsonObjRet.toString();
	}
	
	/**
	 * 获取直播当前状态
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>String webinar_ids Required;json encoded array 57949, 57948, ...</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *    "code":200,
	 *  "data":{
	 *      "curr_online_num":"",
	 *      "state":[{"id":58099,"type":3},{"id":58084,"type":4}]
	 * },
	 *      "msg":"ok"
	 * }</pre>
	 * @throws Exception Valid check exception
	 */
	public String instantStateBatch(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}

	/**
	 * 获取直播当前状态(格式化返回)
	 * @param HashMap<String,Object> param 请参照instantStateBatch(HashMap<String,Object> param)方法
	 * @param Boolean format true:是 false:否
	 * @return <pre>
	 * {
	 *    "code":200,
	 *  "data":{
	 *      "curr_online_num":"",
	 *      "state":{"58099":3,"58084":4}
	 *  },
	 * "msg":"ok"
	 * }</pre>
	 * @throws Exception Valid check exception
	 */
	public String instantStateBatch(HashMap<String, Object> param,Boolean format) throws Exception {
		// A null format throws NullPointerException on unboxing. Only false falls back to the raw
		// response.
		if(format==false){
			return instantStateBatch(param);
		}
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		JSONObject jsonObjRet=new JSONObject(result);
		JSONObject jsonData=jsonObjRet.getJSONObject("data");
		// Any state or curr_online_num whose text is [] is normalised. state becomes an empty
		// array, so getJSONArray works, and curr_online_num becomes an empty object.
		if(jsonData.get("state").toString().equals("[]")){
			jsonData.put("state",new JSONArray());
		}
		if(jsonData.get("curr_online_num").toString().equals("[]")){
			jsonData.put("curr_online_num",new JSONObject());
		}
		JSONArray stateArray=jsonData.getJSONArray("state");
		
		Iterator stateIterator=stateArray.iterator();
		// Turns the state list into an id-to-type object. For example,
		// [{"id":58099,"type":3},{"id":58084,"type":4}] becomes {"58099":3,"58084":4}. For a
		// duplicate id the last type wins.
		JSONObject jsonInfo=new JSONObject();
		while(stateIterator.hasNext()){
			JSONObject value=(JSONObject) stateIterator.next();
			jsonInfo.put(value.get("id").toString(),parseInt(value.get("type")));
		}
		jsonData.put("state",jsonInfo);
		jsonObjRet.put("data",jsonData);
		return jsonObjRet.toString();
	}

	/**
	 * 获取开始直播的信息
	 * @param HashMap<String,Object> param
	 * <pre>{@code  
	 * <p>Parameter set is as follows:</p>
	 * <p>String webinar_ids Optional;json encoded array 57949, 57948, ...</p>
	 * <p>}</p>
	 * }</pre>
	 * @return <pre>
	 * {
	 *    "code":200,
	 * 	"data": [{
	 *		"record_id": "3244",
	 *		"live_user_id": "488228938",
	 *		"live_token": "<live_token>",
	 *		"webinar_id": "86625"
	 *	}, {
	 *		"record_id": "3231",
	 *		"live_user_id": "496870139",
	 *		"live_token": "<live_token>",
	 *		"webinar_id": "86603"
	 *	}],
	 *      "msg":"ok"
	 * }</pre>
	 * @throws Exception Valid check exception
	 */
	public String assistantStartData(HashMap<String, Object> param) throws Exception {
		createFunName(Thread.currentThread().getStackTrace());
		HashMap<String, Object> apiParam = getRealParam(param);
		String result=request(apiParam);
		return result;
	}
}
