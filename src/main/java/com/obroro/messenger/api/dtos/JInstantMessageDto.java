/*
 * Carries one instant message in plain text between the REST API and its callers. The controller
 * tests get the unencrypted message back in this shape. Validation requires userA, userB, message
 * and isAuthor to be non-null, while ids, dates, protocol and isDeleted are optional.
 */
package com.obroro.messenger.api.dtos;

import javax.validation.constraints.NotNull;

public class JInstantMessageDto {

    private Long id;
    /**
     * The dates are plain Long numbers with no unit enforced. The tests send
     * System.currentTimeMillis() for dateCreated and small values such as 50 for the others.
     */
    private Long dateCreated;
    private Long dateReceived;
    private Long dateRead;

    @NotNull(message = "UserA is required")
    private String userA;

    @NotNull(message = "UserB is required")
    private String userB;

    @NotNull(message = "Message is required")
    private String message;

    /**
     * Not validated. The tests see the server fill it with 17 digits followed by the author and
     * receiver names.
     */
    private String protocol;

    @NotNull(message = "IsAuthor is required")
    private Boolean isAuthor;

    //mensagem nova nao vem apagada
    private Boolean isDeleted = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public Long getDateRead() {
        return dateRead;
    }

    public void setDateRead(Long dateRead) {
        this.dateRead = dateRead;
    }

    public String getUserA() {
        return userA;
    }

    public void setUserA(String userA) {
        this.userA = userA;
    }

    public String getUserB() {
        return userB;
    }

    public void setUserB(String userB) {
        this.userB = userB;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Boolean getIsAuthor() {
        return isAuthor;
    }

    public void setIsAuthor(Boolean isAuthor) {
        this.isAuthor = isAuthor;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

}
