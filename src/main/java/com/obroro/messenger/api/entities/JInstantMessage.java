/*
 * JPA entity for one stored copy of a message in table instant_message. Each message is kept as
 * two rows, one per participant. userA owns the copy, userB is the other party, and isAuthor tells
 * whether the owner wrote it. The tests and the repository's join show that both copies share one
 * protocol value. The message column holds ciphertext as TEXT.
 */
package com.obroro.messenger.api.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "instant_message")
public class JInstantMessage {

    /**
     * The database assigns ids in insert order. The tests rely on a message's second copy getting
     * the next id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A null date means the event has not happened yet. The repository treats dateRead IS NULL as
     * unread, and its mark queries fill only dates that are still null.
     */
    private Long dateCreated;
    private Long dateReceived;
    private Long dateRead;
    private String userA;
    private String userB;

    //mensagem criptografada
    @Column(columnDefinition = "TEXT")
    private String message;

    /**
     * Links the two copies of one message; markAsReceived and markAsRead join rows on it.
     */
    private String protocol;
    private Boolean isAuthor;
    /**
     * Soft-delete flag kept per copy. Most repository queries skip rows where it is true, but
     * getCountLastMessagesByUser and findLastMessagesByUser still see them.
     */
    private Boolean isDeleted;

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
