package com.obroro.messenger.api.controllers.v1;

import com.obroro.messenger.api.dtos.JInstantMessageDto;
import com.obroro.messenger.api.entities.JInstantMessage;
import com.obroro.messenger.api.response.JResponse;
import com.obroro.messenger.api.security.JCryptE2sppBs1;
import com.obroro.messenger.api.services.IInstantMessageService;
import com.obroro.messenger.ws.controller.EMsgType;
import com.obroro.messenger.ws.service.JWsMessageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/instant-messenger")
@CrossOrigin(origins = "*")
public class JInstantMessageController {

    @Autowired
    private JWsMessageService messageService;

    @Autowired
    private IInstantMessageService instantMessageService;

    @Value("${page.size}")
    private int size;

    private static final Logger log = LoggerFactory.getLogger(JInstantMessageController.class);

    /**
     * Cria uma mensagem instantânea e o seu espelho para o diálogo entre 2
     * contatos
     *
     * @param instantMessageDto
     * @param result
     * @return ResponseEntity<JResponse<JInstantMessageDto>>
     */
    @PostMapping
    public ResponseEntity<JResponse<JInstantMessageDto>> create(@Valid @RequestBody JInstantMessageDto instantMessageDto, BindingResult result) {
        log.info("Creating instant message:");
        JResponse<JInstantMessageDto> response = new JResponse<>();

        if (result.hasErrors()) {
            log.info("Validation erros: {}", result.getAllErrors());
            result.getAllErrors().forEach(error -> response.getErrors().add(error.getDefaultMessage()));
            return ResponseEntity.badRequest().body(response);
        }

        if ((instantMessageDto.getDateReceived() != null) && (instantMessageDto.getDateReceived() == 0L)) {
            instantMessageDto.setDateReceived(null);
        }

        if ((instantMessageDto.getDateRead() != null) && (instantMessageDto.getDateRead() == 0L)) {
            instantMessageDto.setDateRead(null);
        }

        //gera o protocolo da mensagem: data/hora + autor + destinatário
        String dateTimeCreate = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.sql.Timestamp(System.currentTimeMillis()));

        if (instantMessageDto.getIsAuthor()) {

            instantMessageDto.setProtocol(dateTimeCreate + instantMessageDto.getUserA() + instantMessageDto.getUserB());
        } else {

            instantMessageDto.setProtocol(dateTimeCreate + instantMessageDto.getUserB() + instantMessageDto.getUserA());
        }

        JInstantMessage instantMessageOriginal = dtoToInstantMessage(instantMessageDto);

        if (instantMessageOriginal.getIsAuthor()) {

            //enviado a partir do Contact board
            log.info("*** Contact Board sending message ***");
            //salva a mensagem original (enviada)
            instantMessageOriginal = instantMessageService.create(instantMessageOriginal);
            log.info("Original instant message id: " + instantMessageOriginal.getId());

            //salva o espelho da mensagem original (recebida)
            JInstantMessage instantMessageMirror = instantMessageService.create(dtoToInstantMessageMirror(instantMessageDto));
            log.info("Mirror instant message id: " + instantMessageMirror.getId());

            if (messageService != null) {
                //envia para o websocket a mensagem para notificar o cliente
                messageService.postMsgToUser(instantMessageToDto(instantMessageMirror));

            } else {

                log.info("MessageService: Null");
            }

        } else {

            //enviado de outro dispositivo
            log.info("*** Other device sending message ***");

            //salva o espelho da mensagem original (recebida)
            JInstantMessage instantMessageMirror = instantMessageService.create(dtoToInstantMessageMirror(instantMessageDto));
            log.info("Mirror instant message id: " + instantMessageMirror.getId());

            //salva a mensagem original (enviada)
            instantMessageOriginal = instantMessageService.create(instantMessageOriginal);
            log.info("Original instant message id: " + instantMessageOriginal.getId());

            if (messageService != null) {
                //envia para o websocket a mensagem para notificar o cliente
                messageService.postMsgToUser(instantMessageToDto(instantMessageMirror));

            } else {

                log.info("MessageService: Null");
            }
        }

        response.setData(instantMessageToDto(instantMessageOriginal));
        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a instancia da mensagem de acordo com o Id informado
     *
     * @param id
     * @return ResponseEntity<JResponse<JInstantMessageDto>>
     */
    @GetMapping(value = "/read")
    public ResponseEntity<JResponse<JInstantMessageDto>> readById(@RequestParam("id") Long id) {
        log.info("Searching instant message by id: {}", id);
        JResponse<JInstantMessageDto> response = new JResponse<>();

        Optional<JInstantMessage> optionalInstantMessage = instantMessageService.readById(id);

        if (optionalInstantMessage.isPresent()) {
            response.setData(instantMessageToDto(optionalInstantMessage.get()));

        } else {
            response.setData(null);
        }

        return ResponseEntity.ok(response);
    }

    @GetMapping
    public ResponseEntity<JResponse<List<JInstantMessageDto>>> readAll(int page) {
        log.info("Searching all instant messages.");
        JResponse<List<JInstantMessageDto>> response = new JResponse<>();

        Page<JInstantMessage> instantMessagePage = this.instantMessageService.readAll(PageRequest.of(page, this.size, Sort.by("id").descending()));

        List<JInstantMessageDto> instantMessageDto = instantMessagePage.stream()
                .map(instantMessage -> instantMessageToDto(instantMessage))
                .collect(Collectors.toList());

        response.setData(instantMessageDto);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a as mensagens instantâneas de acordo com o userA e userB
     * informados
     *
     * @param page
     * @param userA
     * @param userB
     * @return ResponseEntity<JResponse<List<JInstantMessageDto>>>
     */
    @GetMapping(value = "/readByUser")
    public ResponseEntity<JResponse<List<JInstantMessageDto>>> readByUser(
            int page,
            String userA,
            String userB) {
        log.info("Searching by userA: " + userA + " - userB: " + userB + " - page: " + page);
        JResponse<List<JInstantMessageDto>> response = new JResponse<>();

        Page<JInstantMessage> instantMessagePage = this.instantMessageService.readByUser(
                userA,
                userB,
                PageRequest.of(page, this.size, Sort.by("id").descending()
                ));

        List<JInstantMessageDto> instantMessageDto = instantMessagePage.stream()
                .map(instantMessage -> instantMessageToDto(instantMessage))
                .collect(Collectors.toList());

        response.setData(instantMessageDto);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna as últimas mensagens instantâneas de acordo com o userA e a
     * quantidade informados
     *
     * @param amount
     * @param userA
     * @return ResponseEntity<JResponse<List<JInstantMessageDto>>>
     */
    @GetMapping(value = "/getLastMessagesByUser")
    public ResponseEntity<JResponse<List<JInstantMessageDto>>> getLastMessagesByUser(
            int amount,
            String userA) {
        log.info("Searching last instant messages. UserA: " + userA + " - Amount: " + amount);
        JResponse<List<JInstantMessageDto>> response = new JResponse<>();

        Iterable<JInstantMessage> instantMessageIterable = this.instantMessageService.getLastMessagesByUser(amount, userA);
        List<JInstantMessageDto> instantMessageDto = new ArrayList<>();
        for (JInstantMessage instantMessage : instantMessageIterable) {
            instantMessageDto.add(instantMessageToDto(instantMessage));
        }

        response.setData(instantMessageDto);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a as mensagens instantâneas não lidas de acordo com o userA e
     * userB informados
     *
     * @param userA
     * @param userB
     * @return ResponseEntity<JResponse<List<JInstantMessageDto>>>
     */
    @GetMapping(value = "/getUnreadMessagesByUser")
    public ResponseEntity<JResponse<List<JInstantMessageDto>>> getUnreadMessagesByUser(
            String userA,
            String userB) {
        log.info("Searching unread messages by userA: " + userA + " - userB: " + userB);
        JResponse<List<JInstantMessageDto>> response = new JResponse<>();

        Iterable<JInstantMessage> instantMessageIterable = this.instantMessageService.getUnreadMessagesByUser(userA, userB);
        List<JInstantMessageDto> instantMessageDtoList = new ArrayList<>();
        for (JInstantMessage instantMessage : instantMessageIterable) {
            instantMessageDtoList.add(instantMessageToDto(instantMessage));
        }

        response.setData(instantMessageDtoList);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a quantidade de mensagens não lidas de acordo com o userA e userB
     *
     * @param userA
     * @param userB
     * @return ResponseEntity<JResponse<Integer>>
     */
    @GetMapping(value = "/getCountUnreadMessagesByUser")
    public ResponseEntity<JResponse<Integer>> getCountUnreadMessagesByUser(String userA, String userB) {
        log.info("Searching count messages no read by userA: " + userA + " - userB: " + userB);
        JResponse<Integer> response = new JResponse<>();
        int instantMessageAmount = this.instantMessageService.getCountUnreadMessagesByUser(userA, userB);
        response.setData(instantMessageAmount);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a quantidade de mensagens de acordo com o userA e userB
     *
     * @param userA
     * @param userB
     * @return ResponseEntity<JResponse<Integer>>
     */
    @GetMapping(value = "/getCountMessagesByUser")
    public ResponseEntity<JResponse<Integer>> getCountMessagesByUser(String userA, String userB) {
        log.info("Searching count messages by userA: " + userA + " - userB: " + userB);
        JResponse<Integer> response = new JResponse<>();
        int instantMessageAmount = this.instantMessageService.getCountMessagesByUser(userA, userB);
        response.setData(instantMessageAmount);

        return ResponseEntity.ok(response);
    }

    /**
     * Retorna a quantidade de conversas não lidas de acordo com o userA
     * informado
     *
     * @param userA
     * @return ResponseEntity<JResponse<Integer>>
     */
    @GetMapping(value = "/getCountUnreadChats")
    public ResponseEntity<JResponse<Integer>> getCountUnreadChats(String userA) {
        log.info("Searching amount instant messages no read. UserA: " + userA);
        JResponse<Integer> response = new JResponse<>();
        int instantMessageAmount = this.instantMessageService.getCountUnreadChats(userA);
        response.setData(instantMessageAmount);

        return ResponseEntity.ok(response);
    }

    /**
     * Atualiza a instancia da mensagem baseado no id informado
     *
     * @param id
     * @param instantMessageDto
     * @param result
     * @return ResponseEntity<JResponse<JInstantMessageDto>>
     */
    @PutMapping(value = "/{id}")
    public ResponseEntity<JResponse<JInstantMessageDto>> update(@PathVariable("id") Long id, @Valid @RequestBody JInstantMessageDto instantMessageDto, BindingResult result) {
        log.info("Updating instant message: {}", instantMessageDto.getId());
        JResponse<JInstantMessageDto> response = new JResponse<>();

        if (result.hasErrors()) {
            log.info("Validation errors: {}", result.getAllErrors());
            result.getAllErrors().forEach(error -> response.getErrors().add(error.getDefaultMessage()));
            return ResponseEntity.badRequest().body(response);
        }

        instantMessageDto.setId(id);
        JInstantMessage instantMessage = dtoToInstantMessage(instantMessageDto);
        instantMessage = instantMessageService.update(instantMessage);
        response.setData(instantMessageToDto(instantMessage));

        return ResponseEntity.ok(response);
    }

    /**
     * Marca a mensagem do id informado como apagada e notifica por websocket
     *
     * @param id
     * @return ResponseEntity<JResponse<Boolean>>
     */
    @PostMapping(value = "/markAsDeleted")
    public ResponseEntity<JResponse<Boolean>> markAsDeleted(Long id) {
        log.info("Mark as deleted instant message: {}", id);
        JResponse<Boolean> response = new JResponse<>();

        try {
            Optional<JInstantMessage> optionalInstantMessage = instantMessageService.readById(id);

            if (optionalInstantMessage.isPresent()) {
                JInstantMessage instantMessage = optionalInstantMessage.get();
                instantMessage.setIsDeleted(true);

                //atualiza a leitura, recebimento e exclusão no banco de dados
                instantMessageService.update(instantMessage);

                //atualiza o status da mensagem e notifica usuário (websocket)
                messageService.postStatusMsgToUser(
                        EMsgType.MSG_DELETED,
                        instantMessage.getId(),
                        instantMessage.getUserA(),
                        instantMessage.getUserB());

            }

            response.setData(true);
        } catch (Exception e) {

            response.setData(false);
        }

        return ResponseEntity.ok(response);

    }

    /**
     * Marca as mensagens de acordo com o userA e userB como apagadas
     *
     * @param maxId
     * @param userA
     * @param userB
     * @return ResponseEntity<JResponse<Boolean>>
     */
    @PostMapping(value = "/markAllAsDeleted")
    public ResponseEntity<JResponse<Boolean>> markAllAsDeleted(Long maxId, String userA, String userB) {
        log.info("Mark as deleted instant messages by userA: " + userA + " - userB: " + userB + " - maxId: " + maxId);
        JResponse<Boolean> response = new JResponse<>();

        Boolean transactionOk = this.instantMessageService.markAllAsDeleted(maxId, userA, userB);
        response.setData(transactionOk);

        return ResponseEntity.ok(response);
    }

    /**
     * Marca as mensagens de acordo com o userA e userB como recebidas e
     * notificar por websocket
     *
     * @param maxId
     * @param userA
     * @param userB
     * @param dateReceived
     * @return ResponseEntity<JResponse<Boolean>>
     */
    @PostMapping(value = "/markAsReceived")
    public ResponseEntity<JResponse<Boolean>> markAsReceived(Long maxId, String userA, String userB, Long dateReceived) {
        log.info("Mark as received instant messages by userA: " + userA + " - userB: " + userB + " - maxId: " + maxId);
        JResponse<Boolean> response = new JResponse<>();

        Boolean transactionOk = this.instantMessageService.markAsReceived(maxId, userA, userB, dateReceived);

        //atualiza o status da mensagem e notifica usuário (websocket)
        messageService.postStatusMsgToUser(
                EMsgType.MSG_RECEIVED,
                maxId,
                userA,
                userB);

        response.setData(transactionOk);

        return ResponseEntity.ok(response);
    }

    /**
     * Marca as mensagens de acordo com o userA e userB como lidas e notificar
     * por websocket
     *
     * @param maxId
     * @param userA
     * @param userB
     * @param dateRead
     * @return ResponseEntity<JResponse<Boolean>>
     */
    @PostMapping(value = "/markAsRead")
    public ResponseEntity<JResponse<Boolean>> markAsRead(Long maxId, String userA, String userB, Long dateRead) {
        log.info("Mark as read instant messages by userA: " + userA + " - userB: " + userB + " - maxId: " + maxId);
        JResponse<Boolean> response = new JResponse<>();

        Boolean transactionOk = this.instantMessageService.markAsRead(maxId, userA, userB, dateRead);

        //atualiza o status da mensagem e notifica usuário (websocket)
        messageService.postStatusMsgToUser(
                EMsgType.MSG_READ,
                maxId,
                userA,
                userB);

        response.setData(transactionOk);

        return ResponseEntity.ok(response);
    }

    @DeleteMapping(value = "/{id}")
    public ResponseEntity<JResponse<String>> delete(@PathVariable("id") Long id) {
        log.info("Removing instant message by id: {}", id);
        JResponse<String> response = new JResponse<>();

        Optional<JInstantMessage> optionalInstantMessage = instantMessageService.readById(id);
        if (!optionalInstantMessage.isPresent()) {
            log.info("Invalid instant message id: {}", id);
            response.getErrors().add("Invalid instant message id: " + id);
            return ResponseEntity.badRequest().body(response);
        }

        instantMessageService.delete(id);

        return ResponseEntity.ok(new JResponse<>());
    }

    @DeleteMapping(value = "/deleteAll")
    public ResponseEntity<JResponse<Boolean>> deleteAll() {
        log.info("Removing all instant messages");
        JResponse<Boolean> response = new JResponse<>();

        Boolean transactionOk = this.instantMessageService.deleteAll();
        response.setData(transactionOk);

        return ResponseEntity.ok(response);
    }

    /**
     * Responsável por converter o Dto para uma entidade relacional do banco de
     * dados.
     *
     * @param instantMessageDto
     * @return JInstantMessage
     */
    private JInstantMessage dtoToInstantMessage(JInstantMessageDto instantMessageDto) {
        JInstantMessage instantMessage = new JInstantMessage();
        instantMessage.setId(instantMessageDto.getId());
        instantMessage.setDateCreated(instantMessageDto.getDateCreated());
        instantMessage.setDateReceived(instantMessageDto.getDateReceived());
        instantMessage.setDateRead(instantMessageDto.getDateRead());
        instantMessage.setUserA(instantMessageDto.getUserA());
        instantMessage.setUserB(instantMessageDto.getUserB());
        instantMessage.setMessage(encryptMessage(instantMessageDto.getMessage()));
        instantMessage.setIsAuthor(instantMessageDto.getIsAuthor());
        instantMessage.setIsDeleted(instantMessageDto.getIsDeleted());
        instantMessage.setProtocol(instantMessageDto.getProtocol());

        return instantMessage;
    }

    /**
     * Responsável por converter o Dto pelo espelho para uma entidade
     * relacional do banco de dados, com userA e userB invertidos.
     *
     * @param instantMessageDto
     * @return JInstantMessage
     */
    private JInstantMessage dtoToInstantMessageMirror(JInstantMessageDto instantMessageDto) {
        JInstantMessage instantMessageMirror = new JInstantMessage();
        instantMessageMirror.setId(instantMessageDto.getId());
        instantMessageMirror.setDateCreated(instantMessageDto.getDateCreated());
        instantMessageMirror.setDateReceived(instantMessageDto.getDateReceived());
        instantMessageMirror.setDateRead(instantMessageDto.getDateRead());
        instantMessageMirror.setUserA(instantMessageDto.getUserB()); // Invertido
        instantMessageMirror.setUserB(instantMessageDto.getUserA()); // Invertido
        instantMessageMirror.setMessage(encryptMessage(instantMessageDto.getMessage()));
        instantMessageMirror.setIsAuthor(!instantMessageDto.getIsAuthor());
        instantMessageMirror.setIsDeleted(instantMessageDto.getIsDeleted());
        instantMessageMirror.setProtocol(instantMessageDto.getProtocol());

        return instantMessageMirror;
    }

    /**
     * Responsável por converter a entidade do banco de dados para uma Dto
     *
     * @param instantMessage
     * @return JInstantMessageDto
     */
    private JInstantMessageDto instantMessageToDto(JInstantMessage instantMessage) {
        JInstantMessageDto instantMessageDto = new JInstantMessageDto();
        instantMessageDto.setId(instantMessage.getId());
        instantMessageDto.setDateCreated(instantMessage.getDateCreated());
        instantMessageDto.setDateReceived(instantMessage.getDateReceived());
        instantMessageDto.setDateRead(instantMessage.getDateRead());
        instantMessageDto.setUserA(instantMessage.getUserA());
        instantMessageDto.setUserB(instantMessage.getUserB());
        instantMessageDto.setMessage(decryptMessage(instantMessage.getMessage()));
        instantMessageDto.setIsAuthor(instantMessage.getIsAuthor());
        instantMessageDto.setIsDeleted(instantMessage.getIsDeleted());
        instantMessageDto.setProtocol(instantMessage.getProtocol());

        return instantMessageDto;
    }

    private final String CRYPT_KEY = "<CRYPT_KEY>";
    
    /**
     * Responsável por criptografar as mensagens
     *
     * @param originalMessage
     * @return encryptedMessage
     */
    private String encryptMessage(String originalMessage) {
        
        String encryptedMessage = "";

        if (!originalMessage.isEmpty()) {
            encryptedMessage = JCryptE2sppBs1.encrypt(originalMessage, CRYPT_KEY);
        }

        return encryptedMessage;
    }

    /**
     * Responsável por descriptografar as mensagens
     *
     * @param encryptedMessage
     * @return decryptedMessage
     */
    private String decryptMessage(String encryptedMessage) {
        
        String decryptedMessage = "";

        if (!encryptedMessage.isEmpty()) {
            decryptedMessage = JCryptE2sppBs1.decrypt(encryptedMessage, CRYPT_KEY);
        }

        return decryptedMessage;
    }

}
