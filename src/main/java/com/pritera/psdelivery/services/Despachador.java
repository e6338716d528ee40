package com.pritera.psdelivery.services;

import com.pritera.psdelivery.PSDelivery;
import com.pritera.psdelivery.model.Config;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends each *.tx file of the exchange folder to the back end and writes its outcome as
 * estado.rsp beside it, until its thread is interrupted.
 */
public class Despachador implements Runnable {
	private static Logger logger = LogManager.getLogger("PSDELIVERY");
	private Config config;

	public Despachador(Config config) {
		this.config = config;
	}

	@Override
	public void run() {
		PSDeliveryService psds = new PSDeliveryService(config.getUrl());
		while (!Thread.currentThread().isInterrupted()) {
			File[] txs = new File(config.getIntercambio()).listFiles((dir, name) -> name.endsWith(".tx"));
			if (txs != null) {
				Arrays.sort(txs);
				for (File tx : txs) {
					despachar(psds, tx);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void despachar(PSDeliveryService psds, File tx) {
		String path = tx.getPath();
		int codigo;
		PSDelivery.setEstadorsp(99, path);
		PSDelivery.setProgreso(50, "Procesando " + tx.getName(), false);
		try {
			codigo = psds.enviarTx(config.getLicencias(), PSDelivery.leerArchivo(path));
		} catch (Exception e) {
			logger.error(e.getMessage());
			codigo = e instanceof MalformedURLException ? -16
					: e instanceof ConnectException ? -5 : e instanceof IOException ? -1 : -13;
		}
		// Deleted whatever the outcome, so a tx is never sent twice.
		tx.delete();
		PSDelivery.setEstadorsp(codigo, path);
		PSDelivery.setProgreso(0, "", false);
	}
}
