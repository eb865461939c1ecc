/*
 * Mutable bean for one row of the command record list: which command it was, when it was sent and
 * answered, and the result text of each step. Times and results are kept as the strings received;
 * nothing here parses or checks them, so callers compare and display them as text.
 */
package model;

/** One sent command and its result, as the command records list it. */
public class CommandItem2 {

	private int commandId;
	private String commandName, sendResult, sendTime, resultState, responseTime;

	public int getCommandId() { return commandId; }
	public void setCommandId(int commandId) { this.commandId = commandId; }
	public String getCommandName() { return commandName; }
	public void setCommandName(String commandName) { this.commandName = commandName; }
	public String getSendResult() { return sendResult; }
	public void setSendResult(String sendResult) { this.sendResult = sendResult; }
	public String getSendTime() { return sendTime; }
	public void setSendTime(String sendTime) { this.sendTime = sendTime; }
	public String getResultState() { return resultState; }
	public void setResultState(String resultState) { this.resultState = resultState; }
	public String getResponseTime() { return responseTime; }
	public void setResponseTime(String responseTime) { this.responseTime = responseTime; }
}
