/*
 * Starts the Spring Boot application with scheduling enabled, after copying the database host and
 * port from the property file into the system properties "db.addr" and "db.port". If startup
 * throws and either value differs from localhost or 3306, it writes localhost:3306 back to the
 * file, records a database error through the same service, and asks systemd to restart the
 * service. The next start therefore reads the default address.
 */
package com.obroro.messenger;

import com.obroro.messenger.api.services.JPropertyFileService;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class JApplication {

    public static void main(String[] args) {

        JPropertyFileService propertyFileService = new JPropertyFileService();
        
        try {
            //carrega o endereco do banco de dados do arquivo properties
            Properties properties = propertyFileService.loadProps();
           
            // System.setProperty throws NullPointerException for a null value, so a missing key
            // jumps to the catch. If only db.port is missing, db.addr has already been set and
            // stays set.
            System.setProperty("db.addr", properties.getProperty("db.addr"));
            System.setProperty("db.port", properties.getProperty("db.port"));
            
        } catch(Exception ex) {
            System.out.println("Caminho de banco de dados nao configurado");
            System.out.println("Carregando caminho padrão de Banco de dados");
        }
        
        try {
            // The system properties must be set before this call so that the Spring environment
            // can see them when it resolves the datasource.
            SpringApplication.run(JApplication.class, args);
            
        } catch (Exception e) {
            
            //sem endereco no arquivo, o application.properties usa localhost:3306
            if(!System.getProperty("db.addr", "localhost").equals("localhost") || !System.getProperty("db.port", "3306").equals("3306")) {

                // The address is saved before the restart is triggered, so the restarted process
                // loads localhost:3306 in its first try block.
                propertyFileService.saveDatabaseAddress("localhost", "3306");
                propertyFileService.addDatabaseError();

                Logger.getLogger(JApplication.class.getName()).log(Level.SEVERE, null, e);

                try {

                    //reinicia o servico
                    String command = "systemctl restart messenger-api.service";
                    Logger.getLogger(JApplication.class.getName()).log(Level.INFO, command);
                    // exec returns once the command has started; nothing waits for it or reads its
                    // output.
                    Runtime.getRuntime().exec(command);
                    
                } catch(IOException ex) {
                    
                    Logger.getLogger(JApplication.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            // This runs for every startup failure, so in the reset branch the same exception is
            // logged twice.
            Logger.getLogger(JApplication.class.getName()).log(Level.SEVERE, null, e);
        }
        
    }
}
