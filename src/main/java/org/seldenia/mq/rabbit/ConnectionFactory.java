/*
 * Extends the RabbitMQ client's ConnectionFactory so that it can hold a list of broker addresses
 * and pass a fixed executor to every connection it opens. Addresses come from setHost, when the
 * string contains a comma or a colon, or from the addAddress overloads, and they accumulate in
 * addrList. newConnection hands that list to the client's address-array variant, or builds a
 * single address from the base host and port when the list is empty.
 */
package org.seldenia.mq.rabbit;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.seldenia.mq.util.AmqpUtils;
import org.seldenia.mq.util.Assertion;

/**
 * The wrapper of rabbit factory to add cluster address capability.
 * 
 */
public class ConnectionFactory extends com.rabbitmq.client.ConnectionFactory {

    /**
     * The ip:port addresses of cluster broker. port is optional, and the default value is 5672.
     */
    private List<Address> addrList = new ArrayList<Address>();

    /**
     * Handed to every connection this factory opens; it stays null with the no-argument
     * constructor.
     */
    private ExecutorService executorService;

    public ConnectionFactory() {
    }

    public ConnectionFactory(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public String getCompositeHost() {
        // Example: nodeA:5672 and nodeB:5673 join to "nodeA:5672,nodeB:5673" once the trailing
        // comma is cut; an empty list gives "".
        StringBuffer rc = new StringBuffer();
        for (Address addr : addrList) {
            rc.append(addr.toString());
            rc.append(",");
        }

        if (rc.length() > 0) {
            rc.deleteCharAt(rc.length() - 1);
        }
        return rc.toString();
    }

    /**
     * Allow to define cluster ip:port connect strings like:192.168.1.3:5672,192.168.1.4:5672, or a
     * single ip:port.
     * 
     * @param host the ip:port address list.
     */
    @Override
    public void setHost(String host) {
        int spliterpos = host.indexOf(",");
        // A comma anywhere, or a colon after the first character, sends the string to addAddress,
        // so "nodeA:5673" becomes an address while "nodeA" is set as the plain host. Once any
        // address exists, newConnection ignores the plain host.
        if ((spliterpos >= 0 && spliterpos < host.length()) || 0 < host.indexOf(":")) {
            addAddress(host);
        } else {
            super.setHost(host);
        }
    }

    @Override
    public Connection newConnection() throws IOException {
        if (addrList.isEmpty()) {
            // With no addresses, the base factory's host and port form a single address.
            return super.newConnection(executorService, new Address[] { new Address(getHost(), getPort()) });
        }
        return super.newConnection(executorService, addrList.toArray(new Address[addrList.size()]));
    }

    public Connection newConnection(Address[] addrs) throws IOException {
        return super.newConnection(executorService, addrs);
    }

    /**
     * Add broker url addresses in the form of ip1:port1,ip2:port2
     * 
     * @param address broker urls
     */
    public void addAddress(String address) {
        Assertion.notEmpty(address, "Broker url could not be empty.");
        // Example: "nodeA:5673,nodeB" yields (nodeA, 5673) and (nodeB, DEFAULT_PORT). A string
        // made only of commas splits into zero parts and reaches the exception below. Addresses
        // are appended, so repeated calls keep duplicates.
        String[] hosts = address.split(",");
        if (0 < hosts.length) {
            for (int i = 0; i < hosts.length; i++) {
                int colonpos = hosts[i].indexOf(":");
                int port = AmqpUtils.DEFAULT_PORT;
                String hostString = null;
                // A colon at position 0 fails this test, so the whole part, colon included, is
                // taken as the host on the default port.
                if (0 < colonpos && hosts[i].length() > colonpos) {
                    hostString = hosts[i].substring(0, colonpos);
                    port = Integer.parseInt(hosts[i].substring(colonpos + 1, hosts[i].length()));
                } else {
                    hostString = hosts[i];
                }
                Address a = new Address(hostString, port);
                addrList.add(a);
            }
        } else {
            throw new IllegalArgumentException("No host is be specified: " + address);
        }
    }

    public void addAddress(String host, int port) {
        addAddress(new Address(host, port));
    }

    public void addAddress(Address address) {
        addrList.add(address);
    }
}
