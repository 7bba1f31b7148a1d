/*
 * Exposes REST endpoints under /api/v1/system for a host-directory check, the version string and
 * database-address administration. Each database endpoint creates its own JPropertyFileService and
 * reads or writes the same property file that JApplication copies into system properties at
 * startup. A saved address is therefore picked up on the next start, which restartApplication can
 * trigger through systemctl. Every endpoint except restartApplication catches all exceptions and
 * still answers HTTP 200, with false or null as the body, so callers must read the body rather
 * than the status.
 */
package com.obroro.messenger.api.controllers.v1;

import com.obroro.messenger.api.dtos.JDatabaseConfigDto;
import com.obroro.messenger.api.response.JResponse;
import com.obroro.messenger.api.services.JPropertyFileService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("/api/v1/system")
@CrossOrigin(origins = "*")
public class JSystemController {
    
    private static final Logger log = LoggerFactory.getLogger(JSystemController.class);

    /**
     * Both values come from Spring properties with no default, so a missing key makes the
     * controller fail to be created at startup.
     */
    @Value("${project.version}")
    private String projectVersion;
    
    @Value("${build.number}")
    private String buildNumber;
    
    @GetMapping
    public ResponseEntity<Boolean> isIpHost() {
        
        log.info("Searching ipHost directory");
        
        try {
            // Files.isDirectory returns false when the path is absent or is a regular file, so
            // only an existing directory at this fixed path gives true.
            if(Files.isDirectory(Paths.get("/opt/examplevendor/iphost"))) {
                return ResponseEntity.ok(true);

            } else {
                return ResponseEntity.ok(false);
            }
            
        } catch(Exception e) {
            return ResponseEntity.ok(false);
        }
    }
    
    @PostMapping("/version")
    public ResponseEntity<String> getVersion() {
        
        try {
            log.info("Instant Messenger version:" + this.projectVersion + "." + this.buildNumber);
            // The two values are joined with a dot: projectVersion "1.2" and buildNumber "34" give
            // "1.2.34".
            return ResponseEntity.ok(this.projectVersion  + "." + this.buildNumber);
            
        } catch(Exception e) {
            return ResponseEntity.ok("Erro ao buscar versão!");
        }

    }
    
    @PostMapping("/updateDatabaseAddress")
    public ResponseEntity<Boolean> updateDatabaseAddress(@Valid @RequestBody JDatabaseConfigDto databaseDto) {
        
        log.info("Updating database address");
        
        try {
            //remove a mensagem de erro de banco de dados
            JPropertyFileService propertyFileService = new JPropertyFileService();
            // The error flag is cleared before the new address is saved. If the save then throws,
            // the flag stays cleared and the endpoint answers false.
            propertyFileService.removeDatabaseError();
            
            //atualiza o enderecamento do banco de dados
            propertyFileService.saveDatabaseAddress(databaseDto.getHost(), databaseDto.getPort());
            
            return ResponseEntity.ok(true);
            
        } catch(Exception e) {
            return ResponseEntity.ok(false);
        }
    }
    
    @PostMapping("/getDatabaseAddress")
    public ResponseEntity<JResponse<JDatabaseConfigDto>> getDatabaseAddress() {
        
        JResponse<JDatabaseConfigDto> response = new JResponse<>();
        
        try {
            log.info("Searching DatabaseAddress");

            JPropertyFileService propertyFileService = new JPropertyFileService();
            JDatabaseConfigDto databaseDto = new JDatabaseConfigDto();
            // Each loadProps call reads the file again, so host and port come from two separate
            // reads. Properties.getProperty returns null for a missing key, so the DTO can carry a
            // null host or port.
            databaseDto.setHost(propertyFileService.loadProps().getProperty("db.addr"));
            databaseDto.setPort(propertyFileService.loadProps().getProperty("db.port"));

            response.setData(databaseDto);
            
            return ResponseEntity.ok(response);
                        
        } catch(Exception ex) {
            java.util.logging.Logger.getLogger(JSystemController.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the body is null rather than a JResponse carrying errors, so clients must
            // handle an empty body here.
            return ResponseEntity.ok(null);
        }
    }
    
    @PostMapping("/getDatabaseError")
    public ResponseEntity<Boolean> getDatabaseError() {
        
        try {
            log.info("Searching DatabaseAddress");

            JPropertyFileService propertyFileService = new JPropertyFileService();            
            // This returns the error state that JApplication records with addDatabaseError after a
            // failed start at a non-default address, and that removeDatabaseError clears.
            return ResponseEntity.ok(propertyFileService.getDatabaseError());
                        
        } catch(Exception ex) {
            java.util.logging.Logger.getLogger(JSystemController.class.getName()).log(Level.SEVERE, null, ex);
            return ResponseEntity.ok(false);
        }
    }
    
    @PostMapping("/removeDatabaseError")
    public ResponseEntity<Boolean> removeDatabaseError() {
        
        try {
            log.info("Removing DatabaseAddress");

            JPropertyFileService propertyFileService = new JPropertyFileService();
            propertyFileService.removeDatabaseError();
            
            return ResponseEntity.ok(true);
                        
        } catch(Exception ex) {
            java.util.logging.Logger.getLogger(JSystemController.class.getName()).log(Level.SEVERE, null, ex);
            return ResponseEntity.ok(false);
        }
    }
    
    @PostMapping("/restartApplication")
    public ModelAndView restartApplication() throws IOException {
        
        String command = "systemctl restart messenger-api.service";
        log.info(command);
        
        // An IOException from exec is not caught here; it propagates out of the method, unlike the
        // other endpoints in this controller. When exec succeeds, the redirect is returned while
        // the restart command runs.
        Runtime.getRuntime().exec(command);
        
        return new ModelAndView("redirect:/admin/ssl");
    }
}
