/*
 * Mutable holder for one social command: id, description, URL or inline HTML, target, size, icon
 * id, social name and background colour. Every field is a String and is stored exactly as
 * received. This class does no parsing or validation, so turning width, height or the colour into
 * numbers is left to the code that reads them.
 */
package it.gear.mobilereplica.model;

/**
 * A social command from the server ("commands"), shown by the social button.
 */
public class SocialItem {

    private String id;
    private String descr;
    private String url;
    private String html;
    private String target;
    /**
     * Width and height stay text, so values such as percentages or empty strings pass through
     * unchanged.
     */
    private String width;
    private String height;
    /**
     * The getter and setter carry this same spelling, so code that looks the field up by name must
     * use it as written.
     */
    private String icondId;
    private String socialName;
    private String backgroundColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getIcondId() {
        return icondId;
    }

    public void setIcondId(String icondId) {
        this.icondId = icondId;
    }

    public String getSocialName() {
        return socialName;
    }

    public void setSocialName(String socialName) {
        this.socialName = socialName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
