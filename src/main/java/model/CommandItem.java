/*
 * Mutable bean for one command of a device model's set; getType decides how the command is sent
 * and getConfig describes the form CommandForm builds for it.
 */
package model;

/** One command of a device model's command set. */
public class CommandItem {

	private int model, type, request;
	private String name, pic, command, config;

	public void setModel(int model) { this.model = model; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPic() { return pic; }
	public void setPic(String pic) { this.pic = pic; }
	/** 0 a screen or web page, 1 sent after a confirmation, 2 sent from a form. */
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }
	public int getRequest() { return request; }
	public void setRequest(int request) { this.request = request; }
	/**
	 * Field description that CommandForm parses: fields split by ";", each split by "-".
	 */
	public String getConfig() { return config; }
	public void setConfig(String config) { this.config = config; }
}
