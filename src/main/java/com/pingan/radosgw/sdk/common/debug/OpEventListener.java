/*
 * Keeps a per-thread trace of one SDK operation. start() creates a fresh RequestTrace,
 * newRequest() opens a TraceUnit for each HTTP request, and event() appends timestamped events to
 * the latest unit. complete() or exception() adds a final event, prints the trace when
 * ObsDebugConfig allows it, and clears the thread's state. If start() has not run on the thread,
 * every recording call does nothing.
 */
package com.pingan.radosgw.sdk.common.debug;

import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OpEventListener {

	private static final String DEBUG_PREFIX = "^^";
	//跟踪的请求记录，每个线程一个
	private static ThreadLocal<RequestTrace> local = new ThreadLocal<RequestTrace>();
	/**
	 * A single config shared by all threads, so the five-second reload throttle applies across the
	 * whole process.
	 */
	private static ObsDebugConfig conf = new ObsDebugConfig();
	public static void newRequest(RGWRequest request) {
		if(local.get() != null){
			local.get().addRequest(request);
			// Adding the unit before the event places START_REQUEST in the new unit as its first
			// event, which getCost uses as the start time.
			local.get().addEvent(new OPEvent(OPEvent.START_REQUEST));
		}
	}

	public static void event(String eventName){
		event(eventName, "");
	}
	public static void event(String eventName,String message){
		if(local.get() != null){
			local.get().addEvent(new OPEvent(eventName, message));
		}
	}
	public static void complete(){
		if(local.get() != null){
			local.get().addEvent(new OPEvent(OPEvent.COMPLETED));
			printRequestTrace();
			// Removed only after printing, because printRequestTrace reads local.get(). Clearing
			// also keeps later events on this thread out of a finished trace.
			local.remove();
		}
	}
	public static void exception(Throwable t){
		if(local.get() != null){
			local.get().addEvent(new OPEvent(OPEvent.EXCEPTION, t.getMessage()));
			printRequestTrace();
			local.remove();
		}
	}

	private static void printRequestTrace() {
		if(conf.debugEnabled()){
			local.get().print();
		}
	}
	
	public static void start(){
		// Discards any trace left on this thread by an earlier operation that never reached
		// complete or exception.
		local.remove();
		local.set(new RequestTrace());
	}
	
	static class RequestTrace{
		//请求的ID
		private String requestID;
		//每次请求的跟踪记录，包括每次的url和参数，还有事件发生的时间
		private List<TraceUnit> traces = new ArrayList<TraceUnit>();
		RequestTrace(){
			this.requestID = UUID.randomUUID().toString();
		}
		public void print(){
			StringBuffer buffer = new StringBuffer();
			buffer.append(DEBUG_PREFIX+"request trace:\n");
			buffer.append(DEBUG_PREFIX + "ID: " + this.requestID + "\n");
			
			buffer.append(DEBUG_PREFIX + "trace: \n");
			for(TraceUnit unit : traces){
				buffer.append(unit.getDetail());
				buffer.append("\n");
			}
			System.out.print(buffer.toString());
		}
		
		public void addRequest(RGWRequest obsRequest) {
			this.traces.add(new TraceUnit(obsRequest));
			
		}
		public void addEvent(OPEvent opEvent) {
			// Events recorded before the first newRequest have no unit to join and are dropped.
			if(traces.size() > 0){
				TraceUnit lastTrace = traces.get(traces.size()-1);
				lastTrace.addEvent(opEvent);
			}
			
		}
	}
	static class TraceUnit{
		private RGWRequest request;
		
		//每次http请求的时机记录，包括http请求开始，http请求结束，数据处理完毕等
		private List<OPEvent> events = new ArrayList<OPEvent>();
		
		public TraceUnit(RGWRequest request){
			
			this.request = request;
		}
		
		public String getDetail(){
			StringBuffer buffer = new StringBuffer();
			// The cost covers only this unit's own events, not the whole operation.
			buffer.append(DEBUG_PREFIX + "\t" + " op: " + request.getHttpMethod()  +"  " + request.getResourcePath() + "  cost: " + getCost() + "ms\n");
			buffer.append(DEBUG_PREFIX + "\t" + " headers : " + request.getHeaders() + "\n");
			buffer.append(DEBUG_PREFIX + "\t" + " parameters : " + request.getParameters());
			for(OPEvent event : events){
				buffer.append("\n"+DEBUG_PREFIX + "\t\t");
				buffer.append( "event: " + event.getName() + ";\t time: " + event.getTimeMilles() + "   " +event.getMessage());
			}
			return buffer.toString();
		}

		public void addEvent(OPEvent opEvent) {
			this.events.add(opEvent);
		}

		public long getCost() {
			// Events at 1000 ms and 1250 ms give a cost of 250. A unit with only one event reports
			// 0.
			if(events == null || events.size() < 2){
				return 0l;
			}
			OPEvent first = events.get(0);
			OPEvent last = events.get(events.size() - 1);
			return last.getTimeMilles() - first.getTimeMilles();
		}
	}
	
	
}
