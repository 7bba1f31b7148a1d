/*
 * Spring Data repository for message copies, where each query is scoped by the owner userA and,
 * where given, the partner userB. Unread means a copy the owner received (isAuthor false) that has
 * no read date and is not deleted. UNREAD_BY_USER shares this filter between a list query and a
 * count query. The two mark updates reach both copies of a message through a join on protocol, and
 * each update declares its own transaction.
 */
package com.obroro.messenger.api.repositories;

import com.obroro.messenger.api.entities.JInstantMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface IInstantMessageRepository extends JpaRepository<JInstantMessage, Long>, JpaSpecificationExecutor<JInstantMessage> {

	//copias do userA recebidas do userB, ainda nao lidas e nao apagadas
	String UNREAD_BY_USER = " FROM JInstantMessage m WHERE m.userA = ?1 AND m.userB = ?2"
			+ " AND m.isAuthor = false AND m.dateRead IS NULL AND m.isDeleted = false";

	/**
	 * Ordered by ascending id, so the oldest unread copy comes first.
	 */
	@Query("SELECT m" + UNREAD_BY_USER + " ORDER BY m.id")
	List<JInstantMessage> findUnreadMessagesByUser(String userA, String userB);

	/**
	 * Uses the same filter as the list above, so this count matches that list's size.
	 */
	@Query("SELECT COUNT(m)" + UNREAD_BY_USER)
	Integer getCountUnreadMessagesByUser(String userA, String userB);

	/**
	 * Counts both directions of the conversation, because authored and received copies both belong
	 * to userA. Deleted copies are excluded.
	 */
	@Query("SELECT COUNT(m) FROM JInstantMessage m WHERE m.userA = ?1 AND m.userB = ?2 AND m.isDeleted = false")
	Integer getCountMessagesByUser(String userA, String userB);

	/**
	 * Counts partners, not messages: three unread messages from one partner count as 1.
	 */
	@Query("SELECT COUNT(DISTINCT m.userB) FROM JInstantMessage m WHERE m.userA = ?1"
			+ " AND m.isAuthor = false AND m.dateRead IS NULL AND m.isDeleted = false")
	Integer getCountUnreadChats(String userA);

	/**
	 * Counts every copy userA owns, including deleted ones, with no partner filter.
	 */
	@Query("SELECT COUNT(m) FROM JInstantMessage m WHERE m.userA = ?1")
	Integer getCountLastMessagesByUser(String userA);

	//a ultima mensagem de cada conversa do userA; count (todas as mensagens do userA) limita a tabela derivada
	@Query(nativeQuery = true, value = "SELECT * FROM (SELECT m.*, ROW_NUMBER() OVER (PARTITION BY m.userb ORDER BY m.id DESC) AS position"
			+ " FROM instant_message m WHERE m.usera = ?2 ORDER BY m.id DESC LIMIT ?3) t WHERE t.position = 1 ORDER BY t.id DESC LIMIT ?1")
	List<JInstantMessage> findLastMessagesByUser(int amount, String userA, int count);

	//data nas duas copias (recebida do userA e enviada do userB), ligadas pelo protocolo
	@Modifying
	@Transactional
	@Query(nativeQuery = true, value = "UPDATE instant_message m JOIN instant_message r ON r.protocol = m.protocol SET m.date_received = ?4"
			+ " WHERE r.usera = ?2 AND r.userb = ?3 AND r.is_author = false AND r.id <= ?1 AND m.date_received IS NULL")
	void markAsReceived(Long maxId, String userA, String userB, Long dateReceived);

	/**
	 * Works like markAsReceived. Rows r are userA's received copies from userB up to maxId, and m
	 * is every row sharing their protocol. Example: user2 sends to user1, giving ids 1 (author)
	 * and 2 (user1's copy). A call with maxId 2 dates both rows, and IS NULL keeps any earlier
	 * read date.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true, value = "UPDATE instant_message m JOIN instant_message r ON r.protocol = m.protocol SET m.date_read = ?4"
			+ " WHERE r.usera = ?2 AND r.userb = ?3 AND r.is_author = false AND r.id <= ?1 AND m.date_read IS NULL")
	void markAsRead(Long maxId, String userA, String userB, Long dateRead);

	/**
	 * Flags only userA's own copies with userB up to maxId, whether authored or received. The
	 * partner's copies of the same messages stay unflagged.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE JInstantMessage m SET m.isDeleted = true WHERE m.id <= ?1 AND m.userA = ?2 AND m.userB = ?3")
	void markAllAsDeleted(Long maxId, String userA, String userB);
}
