package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.scheduler.Task;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Example task: a countdown, run by the agents of the CountdownTask factory.
 */
@Entity
@Table(name = "countdown_task")
@XmlRootElement(name = "CountdownTask")
public class CountdownTask extends Task<CountdownTask>
{
    private static final long serialVersionUID = 1L;
}
